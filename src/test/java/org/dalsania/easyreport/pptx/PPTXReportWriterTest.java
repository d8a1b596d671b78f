/*
 * Writes the shared sample report into a .pptx based on example/template.pptx, then reopens it and
 * checks the title placeholder of each slide in order. It also checks the cover and chapter body
 * text, the chart data on each chart slide, and the table on its own slide.
 */
package org.dalsania.easyreport.pptx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntFunction;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.dalsania.easyreport.docx.WordReportWriterTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;

class PPTXReportWriterTest {

	@Test
	void writesTheSampleReport(@TempDir Path dir) throws Exception {
		String out = dir.resolve("report.pptx").toString();
		new PPTXReportWriter("example/template.pptx", out).writeWithReportData(WordReportWriterTest.sample());

		try (XMLSlideShow pptx = new XMLSlideShow(new FileInputStream(out))) {
			List<XSLFSlide> slides = pptx.getSlides();
			// One slide each for the cover, each chapter, each section, each chart and the table;
			// the order here is the order the writer must emit.
			assertEquals(List.of("门诊运营分析报告", "一、门诊量分析", "1.1 月度门诊量", "月度门诊量", "月度门诊量明细",
					"二、科室构成", "2.1 科室占比", "各科室门诊占比", "各科室收入占比"),
					slides.stream().map(s -> s.getPlaceholder(0).getText()).toList());
			// getText joins the placeholder's paragraphs with newlines, so each line here is a
			// separate paragraph.
			assertEquals("示例人民医院\n时间：2026-01-01 至 2026-06-30", slides.get(0).getPlaceholder(1).getText());
			assertEquals("概述\n上半年门诊量稳步增长，二季度增幅明显。\n数据来源：医院信息系统。",
					slides.get(1).getPlaceholder(1).getText());

			// 图表：柱状+折线、饼图、环形图，在各自的图表页上，数据来自 source
			assertEquals(3, pptx.getCharts().size());
			// Finds the chart on a given slide through that slide's relations, since
			// pptx.getCharts() does not say which slide holds which chart; orElseThrow fails the
			// test when the slide has no chart.
			IntFunction<CTPlotArea> plot = i -> slides.get(i).getRelations().stream().filter(XSLFChart.class::isInstance)
					.map(c -> ((XSLFChart) c).getCTChart().getPlotArea()).findFirst().orElseThrow();
			// Slide 3 is the monthly chart; slides 7 and 8 are the two share charts.
			CTPlotArea bar = plot.apply(3);
			assertEquals("13800.0", bar.getBarChartArray(0).getSerArray(0).getVal().getNumRef().getNumCache().getPtArray(2).getV());
			assertEquals("0.0", bar.getLineChartArray(0).getSerArray(0).getVal().getNumRef().getNumCache().getPtArray(2).getV());
			assertEquals("1800.0", plot.apply(7).getPieChartArray(0).getSerArray(0).getVal().getNumRef().getNumCache().getPtArray(2).getV());
			assertEquals(1, plot.apply(8).sizeOfDoughnutChartArray());

			// 表格另起一页
			XSLFTable table = (XSLFTable) slides.get(4).getShapes().stream().filter(XSLFTable.class::isInstance).findFirst().orElseThrow();
			assertEquals(5, table.getNumberOfRows());
			assertEquals("同比增长(%)", table.getCell(0, 2).getText());
			assertEquals("-", table.getCell(3, 2).getText());
		}
	}
}
