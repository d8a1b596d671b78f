/*
 * Holds chart input: category labels, series names and one value list per series, aligned by row
 * index.
 */
package org.dalsania.easyreport.docx;

import java.util.List;

public record CtData(List<String> categories, List<String> seriesNames, List<List<Number>> seriesData) {

}
