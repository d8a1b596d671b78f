/*
 * Record holding one chart axis as JSON: its type, a label-settings map, a name and a scale flag.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record Axis(
		@JsonProperty("type") String type,
		@JsonProperty("axisLabel") Map<String, Object> axisLabel,
		@JsonProperty("name") String name, @JsonProperty("scale") Boolean scale) {

}
