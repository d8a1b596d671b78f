/*
 * Shared document constants: a font family, a hex colour string and the A4 page size in
 * centimetres.
 */
package org.dalsania.easyreport.docx;

public interface DocxConst {
  String FONT_FAMILY = "SimSong";
  String H_COLOR = "005A9C";
  double A4_WIDTH = 21d;
  double A4_HEIGHT = 29.7d;
}
