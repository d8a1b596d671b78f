/*
 * Turns EChartsData into native chart parts in a slide chart. Each create method first writes the
 * values into the chart's embedded workbook: categories down column A from the second row, and one
 * series per later column with its name in the first row. It then builds data sources over those
 * cell ranges, creates the chart data and plots it. Data labels are adjusted in the underlying
 * chart XML. Pie and doughnut charts read only the first series. The bar chart mixes bar and line
 * series across a left axis and an optional right axis, and configureLegend pins the legend to the
 * top when the data asks for one.
 */
package org.dalsania.easyreport.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFDoughnutChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLblPos;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDoughnutChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLegend;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLegendPos;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;
import org.openxmlformats.schemas.drawingml.x2006.chart.STLegendPos;
import org.dalsania.easyreport.docx.CtData;
import org.dalsania.easyreport.docx.EChartsData;
import org.dalsania.easyreport.echarts.Serie;

public class ChartsUtil {
	
	/**
	 * 创建饼图
	 * 
	 * @param chart
	 * @param chartsData
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	public static void createPieChart(XDDFChart chart, EChartsData chartsData)
			throws IOException, InvalidFormatException {
		// 处理图例显示
		if (chartsData.showLegend())
			configureLegend(chart);
		// The categories, seriesNames and seriesData lists of xcd are read below in parallel by
		// index.
		CtData xcd = chartsData.buildXChartData();
		// A pie chart has no axes, hence the two null arguments.
		XDDFPieChartData pieChart = (XDDFPieChartData) chart.createData(ChartTypes.PIE, null, null);
		// 写内部工作簿写数据
		XSSFSheet sheet = createInnerWorkbook(chart, xcd);
		// 数据源，类别和数据值
		int categoryLastRow = xcd.categories().isEmpty() ? 1 : xcd.categories().size();
		// Values start on sheet row 1 (below the header), so n items span rows 1..n, e.g. 5
		// categories give rows 1 to 5. An empty list still yields the range 1..1 rather than an
		// inverted 1..0. Only series 0 is read, so an empty seriesData list throws here.
		int valueLastRow = xcd.seriesData().get(0).isEmpty() ? 1 : xcd.seriesData().get(0).size();
		// Column 0 holds the category names and column 1 the first series, as laid out by
		// createInnerWorkbook.
		XDDFDataSource<String> categoriesDataSource = XDDFDataSourcesFactory.fromStringCellRange(sheet,
				new CellRangeAddress(1, categoryLastRow, 0, 0));
		XDDFNumericalDataSource<Double> valuesDataSource = XDDFDataSourcesFactory.fromNumericCellRange(sheet,
				new CellRangeAddress(1, valueLastRow, 1, 1));
		pieChart.addSeries(categoriesDataSource, valuesDataSource);
		CTChart ctChart = chart.getCTChart();
		// The CTPieSer read here exists only because addSeries ran above; the labels then show the
		// category name and percentage but not the series name.
		CTPieChart[] chartArray = ctChart.getPlotArea().getPieChartArray();
		if (chartArray.length > 0) {
			List<CTPieSer> serList = chartArray[0].getSerList();
			if (!serList.isEmpty()) {
				CTPieSer pieSer = serList.get(0);
				CTDLbls dlbls = pieSer.addNewDLbls();
				hiddenSerName(dlbls);
				showCatName(dlbls, true);
				showPercent(dlbls);
			}

		}

		// Plot the chart
		chart.plot(pieChart);
	}
	
	/**
	 * 创建环形图
	 * 
	 * @param chart
	 * @param chartsData
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	public static void createDoughnutChart(XDDFChart chart, EChartsData chartsData)
			throws IOException, InvalidFormatException {
		// 处理图例显示
		if (chartsData.showLegend())
			configureLegend(chart);
		CtData xcd = chartsData.buildXChartData();
		// Same flow as createPieChart; only the chart type, the hole size and the XML array read
		// below differ.
		XDDFDoughnutChartData doughnutChart = (XDDFDoughnutChartData) chart.createData(ChartTypes.DOUGHNUT, null, null);
		// 写内部工作簿写数据
		XSSFSheet sheet = createInnerWorkbook(chart, xcd);
		// 数据源，类别和数据值
		int categoryLastRow = xcd.categories().isEmpty() ? 1 : xcd.categories().size();
		// Same last-row rule as the pie chart: n values span rows 1..n, and an empty list still
		// gives 1..1.
		int valueLastRow = xcd.seriesData().get(0).isEmpty() ? 1 : xcd.seriesData().get(0).size();
		XDDFDataSource<String> categoriesDataSource = XDDFDataSourcesFactory.fromStringCellRange(sheet,
				new CellRangeAddress(1, categoryLastRow, 0, 0));
		XDDFNumericalDataSource<Double> valuesDataSource = XDDFDataSourcesFactory.fromNumericCellRange(sheet,
				new CellRangeAddress(1, valueLastRow, 1, 1));
		doughnutChart.addSeries(categoriesDataSource, valuesDataSource);

		// 设置环形内孔大小（空心圆大小）
		doughnutChart.setHoleSize(60); // 空心圆大小百分比（0-100）
		CTChart ctChart = chart.getCTChart();
		// Doughnut series are CTPieSer elements too, so the label settings match the pie chart's.
		CTDoughnutChart[] chartArray = ctChart.getPlotArea().getDoughnutChartArray();
		if (chartArray.length > 0) {
			List<CTPieSer> serList = chartArray[0].getSerList();
			if (!serList.isEmpty()) {
				CTPieSer pieSer = serList.get(0);
				CTDLbls dlbls = pieSer.addNewDLbls();
				hiddenSerName(dlbls);
				showCatName(dlbls, true);
				showPercent(dlbls);
			}

		}

		// Plot the chart
		chart.plot(doughnutChart);
	}

	/**
	 * 创建Bar图，支持第二坐标轴的柱状图/折线图
	 * 
	 * @param chart
	 * @param chartsData
	 * @throws InvalidFormatException
	 * @throws IOException
	 */
	public static void createBarChart(XDDFChart chart, EChartsData chartsData)
			throws InvalidFormatException, IOException {
		// 处理图例显示
		if (chartsData.showLegend())
			configureLegend(chart);
		// Sheet layout is the same as for the pie chart, but here every series column is used.
		CtData xcd = chartsData.buildXChartData();
		XSSFSheet sheet = createInnerWorkbook(chart, xcd);

		// 定义x轴数据源
		int categoryLastRow = xcd.categories().isEmpty() ? 1 : xcd.categories().size();
		// One category source is shared by every bar and line series on the bottom axis.
		XDDFDataSource<String> categoriesDataSource = XDDFDataSourcesFactory.fromStringCellRange(sheet,
				new CellRangeAddress(1, categoryLastRow, 0, 0));
		// 创建x轴
		XDDFCategoryAxis categoryAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
		categoryAxis.setTitle(chartsData.categoryTitle());
		// Kept so the right axis can be pointed at this category axis in the XML fix after
		// plotting.
		long categoryAxisId = categoryAxis.getId();
		// 创建左轴
		XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
		leftAxis.setTitle(chartsData.leftAxisTitle());
		// AUTO_ZERO makes the category axis cross this axis at zero; BETWEEN places categories
		// between tick marks rather than on them.
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

		// 如果有右轴，创建右轴
		String rightAxisTitle = chartsData.rightAxisTitle();
		// A right axis exists only when its title is non-blank; without one, series with
		// yAxisIndex 1 are drawn on the left axis.
		boolean hasRightAxis = StringUtils.isNotBlank(rightAxisTitle);
		XDDFValueAxis rightAxis = null;
		// Stays -1 when there is no right axis; it is matched against value-axis ids in the
		// crossing fix after plotting.
		long rightAxisId = -1;
		if (hasRightAxis) {
			rightAxis = chart.createValueAxis(AxisPosition.RIGHT);
			rightAxis.setTitle(rightAxisTitle);
			// MAX makes this axis cross at the far end of the category axis, so it is drawn on the
			// right side.
			rightAxis.setCrosses(AxisCrosses.MAX);
			rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
			rightAxisId = rightAxis.getId();
		}

		// 处理每个系列数据
		List<Serie> echartSeries = chartsData.getOption().series();
		// Each entry is one bar group bound to one value axis; 4 is only the initial capacity.
		List<XDDFBarChartData> barCharts = new ArrayList<>(4);

		List<XDDFLineChartData> lineCharts = new ArrayList<>(4);

		// Series i uses seriesData(i), seriesNames(i) and sheet column i + 1, so the option's
		// series list and the xcd lists must line up by index and length.
		for (int i = 0; i < echartSeries.size(); i++) {
			Serie serie = echartSeries.get(i);
			// Same last-row rule as above: n values span rows 1..n, and an empty series still
			// gives 1..1.
			int valueLastRow = xcd.seriesData().get(i).isEmpty() ? 1 : xcd.seriesData().get(i).size();
			XDDFNumericalDataSource<Double> valuesDataSource = XDDFDataSourcesFactory.fromNumericCellRange(sheet,
					new CellRangeAddress(1, valueLastRow, i + 1, i + 1));

			// 确定当前系列使用的坐标轴
			XDDFValueAxis valueAxis = (hasRightAxis && serie.pointToRight()) ? rightAxis : leftAxis;

			// Series whose type is neither "bar" nor "line" add no chart series, though their
			// column is still written to the sheet.
			if ("bar".equals(serie.type())) {
				// 同一坐标轴的首个系列或堆叠系列创建新的柱状图数据，否则复用该坐标轴上的第一个
				XDDFBarChartData barChart = barCharts.stream().filter(c -> c.getValueAxes().contains(valueAxis)).findFirst().orElse(null);
				if (barChart == null || serie.stacked()) {
					// Creating the data with these two axes binds the group to valueAxis, which
					// the contains test above relies on.
					barChart = (XDDFBarChartData) chart.createData(ChartTypes.BAR, categoryAxis, valueAxis);
					barChart.setBarDirection(BarDirection.COL);
					barCharts.add(barChart);
				}
				// 添加系列到当前图表数据
				XDDFChartData.Series series = barChart.addSeries(categoriesDataSource, valuesDataSource);
				// The title is set as literal text; the null cell reference leaves it unlinked to
				// the header cell in the sheet.
				series.setTitle(xcd.seriesNames().get(i), null);
			} else if ("line".equals(serie.type())) {
				XDDFLineChartData lineChart = lineCharts.stream().filter(c -> c.getValueAxes().contains(valueAxis)).findFirst().orElse(null);
				if (lineChart == null || serie.stacked()) {
					lineChart = (XDDFLineChartData) chart.createData(ChartTypes.LINE, categoryAxis, valueAxis);
					lineCharts.add(lineChart);
				}
				XDDFChartData.Series series = lineChart.addSeries(categoriesDataSource, valuesDataSource);
				// Line series follow the same grouping rule as bars: one group per axis, plus a
				// new group for each stacked series.
				series.setTitle(xcd.seriesNames().get(i), null);
			}
		}

		// 绘制所有系列
		if (!barCharts.isEmpty()) {
			for (XDDFBarChartData barChart : barCharts) {
				chart.plot(barChart);
			}
		}

		if (!lineCharts.isEmpty()) {
			for (XDDFLineChartData lineChart : lineCharts) {
				chart.plot(lineChart);
			}
		}

		// 设置坐标轴交叉
		CTPlotArea plotArea = chart.getCTChart().getPlotArea();
		// After plotting, the right value axis has its crossAx pointed at the category axis id, so
		// it pairs with the bottom axis. With no right axis, -1 is the id compared here.
		for (CTValAx ax : plotArea.getValAxArray()) {
			if (ax.getAxId().getVal() == rightAxisId) {
				ax.getCrossAx().setVal(categoryAxisId);
			}
		}

		// 数据标签
		CTBarChart[] barChartArray = plotArea.getBarChartArray();
		for (CTBarChart barChart : barChartArray) {
			List<CTBarSer> serList = barChart.getSerList();
			if (!serList.isEmpty()) {
				for (CTBarSer ser : serList) {
					CTDLbls dlbls = ser.addNewDLbls();
					hiddenSerName(dlbls);
					showCatName(dlbls, false);
					hiddenLegendKey(dlbls);
					//设置柱状图数据标签位于内部顶端
					CTDLblPos dlPos = dlbls.isSetDLblPos()?dlbls.getDLblPos():dlbls.addNewDLblPos();
					dlPos.setVal(STDLblPos.IN_END);
				}
			}
		}

		CTLineChart[] lineChartArray = plotArea.getLineChartArray();
		// Line series get the same label flags, placed above each point (T).
		for (CTLineChart lineChart : lineChartArray) {
			List<CTLineSer> serList = lineChart.getSerList();
			if (!serList.isEmpty()) {
				for (CTLineSer ser : serList) {
					CTDLbls dlbls = ser.addNewDLbls();
					hiddenSerName(dlbls);
					showCatName(dlbls, false);
					hiddenLegendKey(dlbls);
					//设置数据标签位置
					CTDLblPos dlPos = dlbls.isSetDLblPos()?dlbls.getDLblPos():dlbls.addNewDLblPos();
					dlPos.setVal(STDLblPos.T);
				}
			}
		}
	}

	
	/**
	 * Writes into sheet 0 of the chart's embedded workbook. Example: categories [Jan, Feb], names
	 * [s1] and data [[3, null]] give A2=Jan, A3=Feb, B1=s1 and B2=3, while B3 is created but left
	 * blank. A1 stays empty.
	 */
	private static XSSFSheet createInnerWorkbook(XDDFChart chart, CtData data) throws IOException, InvalidFormatException {
		XSSFWorkbook workbook = chart.getWorkbook();
		XSSFSheet sheet = workbook.getSheetAt(0);

		// 写入类别数据（第一列）
		List<String> categories = data.categories();
		List<String> seriesNames = data.seriesNames();
		List<List<Number>> seriesData = data.seriesData();
		// Category rows 1..n are created first, and the series loop reuses them.
		for (int i = 0; i < categories.size(); i++) {
			Row row = sheet.createRow(i + 1);
			Cell cell = row.createCell(0);
			cell.setCellValue(categories.get(i));
		}

		// 写入每个系列的数据
		for (int si = 0; si < seriesNames.size(); si++) {
			// 写入系列名称（第一行）
			Row headerRow = sheet.getRow(0);
			// The header row is created on the first series and reused for later ones.
			if (headerRow == null)
				headerRow = sheet.createRow(0);
			Cell headerCell = headerRow.createCell(si + 1); // 系列数据从第二列开始
			headerCell.setCellValue(seriesNames.get(si));

			// 写入系列数据
			List<Number> dataValues = seriesData.get(si);
			for (int i = 0; i < dataValues.size(); i++) {
				// getRow may return null when a series has more values than there are categories,
				// so the missing row is created on demand.
				Row row = sheet.getRow(i + 1); // 数据行从第二行开始
				if (row == null)
					row = sheet.createRow(i + 1);
				Cell cell = row.createCell(si + 1); // 系列数据从第二列开始
				Number value = dataValues.get(i);
				// A null value leaves the cell without a value rather than writing zero.
				if (value != null) {
					cell.setCellValue(value.doubleValue());
				}
			}
		}
		return sheet;
	}


	/**
	 * 配置图例
	 * 
	 * @param chart
	 */
	private static void configureLegend(XDDFChart chart) {
		// Puts the legend at the top with overlay off, so it takes its own space instead of
		// covering the plot. Existing legend, position and overlay elements are reused, so a
		// second call does not add duplicates.
		CTChart ctChart = chart.getCTChart();

		// 获取或创建图例元素
		CTLegend ctLegend = ctChart.isSetLegend() ? ctChart.getLegend() : ctChart.addNewLegend();

		// 获取或创建图例位置
		CTLegendPos legendPos = ctLegend.isSetLegendPos() ? ctLegend.getLegendPos() : ctLegend.addNewLegendPos();

		legendPos.setVal(STLegendPos.T);

		// 获取或创建 overlay 属性
		CTBoolean overlay = ctLegend.isSetOverlay() ? ctLegend.getOverlay() : ctLegend.addNewOverlay();

		overlay.setVal(false);

	}

	/**
	 * Sets showCatName on the labels, reusing the element when present; adding a second one would
	 * leave duplicate elements in the XML. The helpers below follow the same get-or-add pattern.
	 */
	private static void showCatName(CTDLbls ctdLbls, boolean val) {
		if (ctdLbls.isSetShowCatName()) {
			ctdLbls.getShowCatName().setVal(val);
		} else {
			ctdLbls.addNewShowCatName().setVal(val);
		}
	}

	/**
	 * Forces series names off in the data labels.
	 */
	private static void hiddenSerName(CTDLbls ctdLbls) {
		if (ctdLbls.isSetShowSerName()) {
			ctdLbls.getShowSerName().setVal(false);
		} else {
			ctdLbls.addNewShowSerName().setVal(false);
		}
	}

	/**
	 * Forces the legend-colour key off beside each label.
	 */
	private static void hiddenLegendKey(CTDLbls ctdLbls) {
		if (ctdLbls.isSetShowLegendKey()) {
			ctdLbls.getShowLegendKey().setVal(false);
		} else {
			ctdLbls.addNewShowLegendKey().setVal(false);
		}
	}

	/**
	 * Forces percentages on, used for pie and doughnut slices.
	 */
	private static void showPercent(CTDLbls ctdLbls) {
		if (ctdLbls.isSetShowPercent()) {
			ctdLbls.getShowPercent().setVal(true);
		} else {
			ctdLbls.addNewShowPercent().setVal(true);
		}
	}
}
