/*
 * Record holding a single show flag for series labels, as JSON.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SerieLable(@JsonProperty("show") Boolean show) {

}
