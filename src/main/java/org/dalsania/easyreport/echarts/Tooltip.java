/*
 * Record holding the tooltip trigger setting as one JSON string.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

public record Tooltip(
		@JsonProperty("trigger") String trigger
		) {
}
