/*
 * Pairs a title with text for a chapter's description list.
 */
package org.dalsania.easyreport.docx;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportDescription {
  private String title;
  private String text;
}
