/*
 * Top-level report model with location, naming and template settings plus chapters; it hands out
 * unique chapter bookmark names from a per-report counter.
 */
package org.dalsania.easyreport.docx;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class ReportData {
  @JsonIgnore
  private int bookmarkId = 0;
  private String type;
  private String templateFile;
  private String fileType = ".docx";
  private String provName;
  private String cityName;
  private String areaName;
  private String reportName;
  private String hospitalName;
  private String dateRangeStr;

  private List<ReportChapter> chapters;

  public List<ReportChapter> getChapters() {
    return chapters != null ? chapters : List.of();
  }

  /**
   * Keeps an existing non-blank name; otherwise it pre-increments the counter, so the first new
   * chapter gets chapter_1 and the next gets chapter_2.
   */
  public String addOrGetBookmarkName(ReportChapter chapter) {
    String name = chapter.getBookmarkName();
    if (StringUtils.isBlank(name)) {
      int id = ++bookmarkId;
      name = "chapter_" + id;
      chapter.setBookmarkName(name);
    }

    return name;
  }

}
