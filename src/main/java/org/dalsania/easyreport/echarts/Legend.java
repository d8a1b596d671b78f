/*
 * Single-flag record telling whether the legend is shown, as JSON.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

public record Legend(
		@JsonProperty("show") Boolean show	
		) {
	
}
