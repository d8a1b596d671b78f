/*
 * Describes one chart block of a report and turns its ECharts-style option and row source into
 * chart-ready lists. Titles and remarks come from the option first and fall back to the block's
 * own fields. buildXChartData reads the source rows once for category labels and once per series
 * for values, giving a CtData whose lists line up by row.
 */
package org.dalsania.easyreport.docx;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.dalsania.easyreport.echarts.Axis;
import org.dalsania.easyreport.echarts.Legend;
import org.dalsania.easyreport.echarts.Option;

@Getter
@Setter
public class EChartsData {

  private String code;
  private String type;// bar/pie/doughnut
  private String title;
  private Boolean pageBreak;
  private String descrption;
  private String remark;
  private Boolean showChart;
  private Boolean showTable;
  private String tableTitle;

  private Option option;
  private List<Map<String, Object>> source;

  /**
   * A null flag counts as true, so a page break is taken unless it is set to false.
   */
  public boolean pageBreak() {
    return !Boolean.FALSE.equals(pageBreak);
  }

  /**
   * Unlike pageBreak, a null flag here means the table is hidden.
   */
  public boolean showTable() {
    return Boolean.TRUE.equals(showTable);
  }

  public boolean showChart() {
    return Boolean.TRUE.equals(showChart);
  }

  @JsonIgnore
  public boolean isBar() {
    return "bar".equals(type);
  }

  @JsonIgnore
  public boolean isDoughnut() {
    return "doughnut".equals(type);
  }

  @JsonIgnore
  public boolean isPie() {
    return "pie".equals(type);
  }

  /**
   * Requires a non-null option; a blank option remark falls back to this block's own remark.
   */
  public String remark() {
    String _remark = option.remark();
    if (StringUtils.isNotBlank(_remark)) {
      return _remark;
    }
    return remark;
  }

  public String title() {
    String _title = option.title();
    if (StringUtils.isNotBlank(_title)) {
      return _title;
    }
    return title;
  }

  public boolean showLegend() {
    Legend legend = option.legend();
    return legend != null && Boolean.TRUE.equals(legend.show());
  }

  /**
   * Reads the first x-axis only; an empty axis list makes getFirst throw.
   */
  public String categoryTitle() {
    return option.xAxis().getFirst().name();
  }

  public String leftAxisTitle() {
    return option.yAxis().getFirst().name();
  }

  /**
   * Returns null when only one y-axis is configured.
   */
  public String rightAxisTitle() {
    List<Axis> axis = option.yAxis();
    if (axis.size() > 1) {
      return axis.get(1).name();
    }
    return null;
  }

  public CtData buildXChartData() {
    List<String> categories = new ArrayList<>();
    List<String> seriesNames = new ArrayList<>();
    List<List<Number>> seriesData = new ArrayList<>();
    // Category labels come from the first series' encode, so every series shares one
    // row-to-category mapping; a missing key gives an empty label.
    String prop = option.series().getFirst().encode().categoryProp();
    for (var item : source) {
      categories.add(Objects.toString(item.get(prop), ""));
    }
    for (var serie : option.series()) {
      seriesNames.add(serie.name());
      List<Number> values = new ArrayList<>();
      String valueProp = serie.encode().valueProp();
      // missing or non-numeric values count as 0
      for (var data : source) {
        Object value = data.get(valueProp);
        if (value instanceof Number) {
          values.add((Number) value);
        } else if (value != null) {
          // For example the string "12.5" becomes 12.5 and "n/a" becomes 0, so each value list
          // stays as long as source.
          try {
            values.add(Double.parseDouble(value.toString()));
          } catch (NumberFormatException e) {
            values.add(0);
          }
        } else {
          values.add(0);
        }
      }
      seriesData.add(values);
    }
    return new CtData(categories, seriesNames, seriesData);
  }
}
