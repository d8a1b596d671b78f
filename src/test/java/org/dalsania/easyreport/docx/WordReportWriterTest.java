/*
 * Writes example/report.json into a .docx in a JUnit temp directory, then reopens it with POI and
 * checks the result. The checks cover the order of cover, contents and headings; contents links
 * that point at chapter bookmarks; three charts with their cached values; the first table; and a
 * page field in the footer. sample() is public and static, so the PPTX test reuses the same input.
 */
package org.dalsania.easyreport.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;

public class WordReportWriterTest {

    public static ReportData sample() throws Exception {
        // Unknown properties are ignored, so the JSON may carry fields ReportData does not map.
        // The path is relative, so the test must run from the project root.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(new File("example/report.json"), ReportData.class);
    }

    @Test
    void writesTheSampleReport(@TempDir Path dir) throws Exception {
        String out = dir.resolve("report.docx").toString();
        new WordReportWriter(out).writeWithReportData(sample());

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out))) {
            List<XWPFParagraph> ps = doc.getParagraphs();
            List<String> texts = ps.stream().map(XWPFParagraph::getText).toList();
            // 封面、目录、章节依次排列
            assertEquals("示例人民医院", texts.getFirst());
            assertTrue(texts.indexOf("时间：2026-01-01 至 2026-06-30") < texts.indexOf("目录"));
            // Only paragraphs with a style id count here, and the list must match exactly, so any
            // other styled paragraph fails the test.
            List<String> headings = ps.stream().filter(p -> p.getStyle() != null)
                    .map(p -> p.getStyle() + " " + p.getText()).toList();
            assertEquals(List.of("Heading1 一、门诊量分析", "Heading2 1.1 月度门诊量",
                    "Heading1 二、科室构成", "Heading2 2.1 科室占比"), headings);
            // lastIndexOf takes the last paragraph with this text, so an earlier paragraph with
            // the same text cannot make the check pass.
            assertTrue(texts.indexOf("目录") < texts.lastIndexOf("一、门诊量分析"));

            // 目录链接指向章节书签
            List<String> anchors = ps.stream().flatMap(p -> p.getCTP().getHyperlinkList().stream())
                    .map(CTHyperlink::getAnchor).toList();
            List<CTBookmark> bookmarks = ps.stream().flatMap(p -> p.getCTP().getBookmarkStartList().stream()).toList();
            // Anchors must equal the bookmark names in the same order, and two distinct ids mean
            // no two bookmarks share an id.
            assertEquals(List.of("chapter_1", "chapter_2"), anchors);
            assertEquals(anchors, bookmarks.stream().map(CTBookmark::getName).toList());
            assertEquals(2, bookmarks.stream().map(CTBookmark::getId).distinct().count());

            // 图表：柱状+折线、饼图、环形图
            List<XWPFChart> charts = doc.getCharts();
            assertEquals(3, charts.size());
            CTPlotArea bar = charts.get(0).getCTChart().getPlotArea();
            // Cached chart points hold numbers as text in double form, hence "14200.0" rather than
            // "14200"; index 3 is the fourth category.
            assertEquals("14200.0", bar.getBarChartArray(0).getSerArray(0).getVal().getNumRef().getNumCache().getPtArray(3).getV());
            assertEquals("0.0", bar.getLineChartArray(0).getSerArray(0).getVal().getNumRef().getNumCache().getPtArray(2).getV());
            assertEquals(1, charts.get(1).getCTChart().getPlotArea().sizeOfPieChartArray());
            assertEquals(1, charts.get(2).getCTChart().getPlotArea().sizeOfDoughnutChartArray());

            // 表格
            XWPFTable table = doc.getTables().getFirst();
            // Row 0 is the header, and its third cell must also carry the header fill colour.
            assertEquals(5, table.getNumberOfRows());
            assertEquals("同比增长(%)", table.getRow(0).getCell(2).getText());
            assertEquals("005A9C", table.getRow(0).getCell(2).getColor());
            assertEquals("-", table.getRow(3).getCell(2).getText());

            // 页脚页码
            String footer = doc.getFooterArray(0).getParagraphs().getFirst().getCTP().xmlText();
            // The footer XML must hold the literal "第 " and a PAGE field; the XML is passed as the
            // message so a failure shows it.
            assertTrue(footer.contains("第 ") && footer.contains(">PAGE<"), footer);
        }
    }
}
