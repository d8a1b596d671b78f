package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 列属性
 */
public record Column(@JsonProperty("prop") String prop,
		@JsonProperty("label") String label,
		@JsonProperty("minWidth") Integer minWidth) {

}
