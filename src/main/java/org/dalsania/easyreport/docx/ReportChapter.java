/*
 * One report chapter with titles, descriptions and sections; ReportData assigns its bookmark name
 * on first request, and JSON skips that name.
 */
package org.dalsania.easyreport.docx;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportChapter {
  @JsonIgnore
  private String bookmarkName;
  private String title;
  private String subTitle;
  private List<ReportDescription> descriptions;
  private List<ReportSection> sections;

  public List<ReportSection> getSections() {
    return sections != null ? sections : List.of();
  }
}
