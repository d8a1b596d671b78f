/*
 * Record of grid margins (top, left, right, bottom) plus a containLabel flag, mapped to JSON.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

public record Grid(@JsonProperty("top") Integer top,
		@JsonProperty("left") Integer left,
		@JsonProperty("right") Integer right,
		@JsonProperty("bottom") Integer bottom,
		@JsonProperty("containLabel") Boolean containLabel) {

}
