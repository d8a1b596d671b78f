/*
 * Builds a small bar/line chart with ChartsUtil.createBarChart inside a throwaway XWPFDocument and
 * checks how series are split across the left and right value axes. barChart feeds a one-row
 * source and returns a copy of the plot area XML, so each test can inspect it after the document
 * is closed.
 */
package org.dalsania.easyreport.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.dalsania.easyreport.docx.EChartsData;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STAxPos;

import com.fasterxml.jackson.databind.ObjectMapper;

class ChartsUtilTest {

	/**
	 * The bar series has no yAxisIndex, so it sits on the left axis; the line series asks for the
	 * second y axis.
	 */
	static final String BAR_LEFT_LINE_RIGHT = "{'type':'bar','name':'a','encode':{'x':'k','y':'a'}},"
			+ "{'type':'line','name':'b','yAxisIndex':1,'encode':{'x':'k','y':'b'}}";

	static CTPlotArea barChart(String yAxis, String series) throws Exception {
		EChartsData data = new ObjectMapper().readValue(("{'option':{'xAxis':[{'name':'x'}],'yAxis':" + yAxis
				+ ",'series':[" + series + "]},'source':[{'k':'m','a':1,'b':2}]}").replace('\'', '"'), EChartsData.class);
		try (XWPFDocument doc = new XWPFDocument()) {
			XWPFChart chart = doc.createChart(doc.createParagraph().createRun(), 600000, 400000);
			ChartsUtil.createBarChart(chart, data);
			// copy() gives an XML tree that is not tied to the document, which try-with-resources
			// closes on return.
			return (CTPlotArea) chart.getCTChart().getPlotArea().copy();
		}
	}

	@Test
	void lineOnTheRightAxisCrossesTheCategoryAxis() throws Exception {
		CTPlotArea plot = barChart("[{'name':'l'},{'name':'r'}]", BAR_LEFT_LINE_RIGHT);
		long catId = plot.getCatAxArray(0).getAxId().getVal();
		CTValAx right = plot.getValAxArray(1);
		assertEquals(STAxPos.R, right.getAxPos().getVal());
		// Schema validation; the axis XML is the failure message.
		assertTrue(right.validate(), right.xmlText());
		assertEquals(catId, right.getCrossAx().getVal());
		// The line group must list the category axis first, then the right value axis.
		assertEquals(List.of(catId, right.getAxId().getVal()),
				plot.getLineChartArray(0).getAxIdList().stream().map(a -> a.getVal()).toList());
	}

	@Test
	void withoutARightAxisTitleAllSeriesUseTheLeftAxis() throws Exception {
		// With only one yAxis entry, yAxisIndex 1 is not honoured: a single value axis exists, and
		// the line group uses it.
		CTPlotArea plot = barChart("[{'name':'l'}]", BAR_LEFT_LINE_RIGHT);
		assertEquals(1, plot.sizeOfValAxArray());
		assertEquals(plot.getValAxArray(0).getAxId().getVal(), plot.getLineChartArray(0).getAxIdArray(1).getVal());
	}

	@Test
	void seriesOnTheRightAxisGetTheirOwnGroupAfterOnesOnTheLeft() throws Exception {
		// Series a and c sit on the left axis and b and d on the right, so each chart type is
		// expected to split into two groups, with the right-axis group at index 1.
		CTPlotArea plot = barChart("[{'name':'l'},{'name':'r'}]", "{'type':'bar','name':'a','encode':{'x':'k','y':'a'}},"
				+ "{'type':'bar','name':'b','yAxisIndex':1,'encode':{'x':'k','y':'b'}},"
				+ "{'type':'line','name':'c','encode':{'x':'k','y':'a'}},"
				+ "{'type':'line','name':'d','yAxisIndex':1,'encode':{'x':'k','y':'b'}}");
		long right = plot.getValAxArray(1).getAxId().getVal();
		assertEquals(2, plot.sizeOfBarChartArray());
		assertEquals(right, plot.getBarChartArray(1).getAxIdArray(1).getVal());
		assertEquals(2, plot.sizeOfLineChartArray());
		assertEquals(right, plot.getLineChartArray(1).getAxIdArray(1).getVal());
	}
}
