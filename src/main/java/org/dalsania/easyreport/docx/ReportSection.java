/*
 * A titled group of charts within a chapter; a missing pageBreak flag counts as true.
 */
package org.dalsania.easyreport.docx;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportSection {

  private String type;
  private String title;
  private Boolean pageBreak;
  private List<EChartsData> charts;

  public boolean pageBreak() {
    return !Boolean.FALSE.equals(pageBreak);
  }
}
