/*
 * Top-level chart option record: the @-prefixed JSON keys carry table columns, remark and title
 * alongside legend, grid, tooltip, axes and series.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record Option(
		@JsonProperty("@columns") List<Column> columns,
		@JsonProperty("@remark") String remark,
		@JsonProperty("@title") String title,
		@JsonProperty("legend") Legend legend, 
		@JsonProperty("grid") Grid grid,
		@JsonProperty("tooltip") Tooltip tooltip,
		@JsonProperty("xAxis") List<Axis> xAxis, 
		@JsonProperty("yAxis") List<Axis> yAxis,
		@JsonProperty("series") List<Serie> series) {
}
