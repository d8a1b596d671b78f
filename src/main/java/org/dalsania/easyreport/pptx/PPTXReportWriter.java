/*
 * Builds a slide deck from ReportData by loading a template deck, appending slides and saving the
 * result to a separate output path. writeReportToPptx walks the report in order. It adds a cover
 * slide, then for each chapter a title-and-content slide with its descriptions, then for each
 * section a title-only slide. For sections of type "charts" it adds the slides produced by
 * addChartSlides. Chart drawing is handed to ChartsUtil, while tables and text boxes are laid out
 * here with the shared MARGIN, TOP and LINE point values; every layout comes from the template's
 * first slide master.
 */
package org.dalsania.easyreport.pptx;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFChart;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.dalsania.easyreport.docx.DocxConst;
import org.dalsania.easyreport.docx.EChartsData;
import org.dalsania.easyreport.docx.ReportChapter;
import org.dalsania.easyreport.docx.ReportData;
import org.dalsania.easyreport.docx.ReportDescription;
import org.dalsania.easyreport.docx.ReportSection;
import org.dalsania.easyreport.echarts.Column;
import org.dalsania.easyreport.util.ChartsUtil;

public class PPTXReportWriter {
	// 内容区：左右边距、标题下方起始位置、文本框高度（单位：磅）
	private static final double MARGIN = 36;

	/**
	 * Y position in points where content begins under the slide title; description boxes and
	 * tables sit here, and charts start one LINE lower.
	 */
	private static final double TOP = 120;

	/**
	 * Height of every text box in points; it is also the gap between the description box and the
	 * chart.
	 */
	private static final double LINE = 40;

	/**
	 * "#" is prepended before decoding, so DocxConst.H_COLOR must hold bare hex digits, or class
	 * initialisation fails with NumberFormatException.
	 */
	private static final Color H_COLOR = Color.decode("#" + DocxConst.H_COLOR);

	private final String templateFile;

	private final String outputPath;

	public PPTXReportWriter(String templateFile, String outputPath) {
		this.templateFile = templateFile;
		this.outputPath = outputPath;
	}

	/**
	 * The whole deck is built in memory before the output stream is opened, so a failure while
	 * building slides never creates or truncates the output file. Checked IO and format errors are
	 * rethrown unchecked.
	 */
	public void writeWithReportData(ReportData reportData) {
		try (InputStream fis = new FileInputStream(Paths.get(this.templateFile).toFile());
				XMLSlideShow pptx = new XMLSlideShow(fis);) {
			writeReportToPptx(pptx, reportData);
			// 保存输出文件
			try (FileOutputStream out = new FileOutputStream(this.outputPath)) {
				pptx.write(out);
			}
		} catch (IOException | InvalidFormatException e) {
			throw new RuntimeException(e);
		}
		
	}

	private void writeReportToPptx(XMLSlideShow pptx, ReportData reportData) throws IOException, InvalidFormatException {
		// getFirst throws if the template has no slide master. The template's first master must
		// also supply the TITLE, TITLE_AND_CONTENT and TITLE_ONLY layouts used below.
		XSLFSlideMaster master = pptx.getSlideMasters().getFirst();
		XSLFSlideLayout titleOnly = master.getLayout(SlideLayout.TITLE_ONLY);

		// 添加封面：报告名称，医院名称与时间
		XSLFSlide cover = pptx.createSlide(master.getLayout(SlideLayout.TITLE));
		// Placeholder 0 is the title and 1 the subtitle; the subtitle keeps the hospital name as
		// its text, and the date range goes in a second paragraph appended under it.
		cover.getPlaceholder(0).setText(reportData.getReportName());
		XSLFTextShape subTitle = cover.getPlaceholder(1);
		subTitle.setText(reportData.getHospitalName());
		subTitle.addNewTextParagraph().addNewTextRun().setText("时间：" + reportData.getDateRangeStr());

		for (ReportChapter chapter : reportData.getChapters()) {
			// 添加章节标题与章节描述
			XSLFSlide slide = pptx.createSlide(master.getLayout(SlideLayout.TITLE_AND_CONTENT));
			slide.getPlaceholder(0).setText(chapter.getTitle());
			XSLFTextShape body = slide.getPlaceholder(1);
			// Removes the layout's sample text so the body holds only the description paragraphs
			// added next.
			body.clearText();
			// A null description list leaves the body empty. Each description adds a bold title
			// paragraph and then a plain text paragraph; addParagraph drops either one when it is
			// blank.
			for (ReportDescription description : ListUtils.emptyIfNull(chapter.getDescriptions())) {
				addParagraph(body, description.getTitle(), true);
				addParagraph(body, description.getText(), false);
			}

			for (ReportSection section : chapter.getSections()) {
				// 添加小节标题
				pptx.createSlide(titleOnly).getPlaceholder(0).setText(section.getTitle());
				if ("charts".equals(section.getType())) {
					for (EChartsData chart : ListUtils.emptyIfNull(section.getCharts())) {
						addChartSlides(pptx, titleOnly, chart);
					}
				}
			}
		}
	}

	/**
	 * 添加图表页：标题、描述、图表；表格另起一页；最后是备注
	 */
	private void addChartSlides(XMLSlideShow pptx, XSLFSlideLayout layout, EChartsData chart)
			throws IOException, InvalidFormatException {
		// Usable width is the page width minus MARGIN on both sides, e.g. a 720 pt page gives 648.
		// bottom leaves LINE plus 10 pt at the foot of the page for the remark box, e.g. 540 - 40
		// - 10 = 490 on a 540 pt page.
		double width = pptx.getPageSize().getWidth() - 2 * MARGIN;
		double bottom = pptx.getPageSize().getHeight() - LINE - 10;
		XSLFSlide slide = pptx.createSlide(layout);
		slide.getPlaceholder(0).setText(chart.title());
		// The description occupies TOP to TOP+LINE, which is why the chart anchor below starts at
		// TOP + LINE.
		addTextBox(slide, chart.getDescrption(), TOP, width);

		// Chart types other than bar, doughnut and pie get no chart, but the table slide and
		// remark below are still handled.
		if (chart.showChart() && (chart.isBar() || chart.isDoughnut() || chart.isPie())) {
			XSLFChart c = pptx.createChart(slide);
			if (chart.isBar()) {
				ChartsUtil.createBarChart(c, chart);
			} else if (chart.isDoughnut()) {
				ChartsUtil.createDoughnutChart(c, chart);
			} else {
				ChartsUtil.createPieChart(c, chart);
			}
			// 饼图、环形图按扇区分色，否则 Impress 里各扇区同色
			if (!chart.isBar()) {
				// Pie and doughnut charts are built with a single series, so flagging the first
				// series colours every slice.
				c.getChartSeries().getFirst().setVaryColors(true);
			}
			// 图表位置以 EMU 为单位
			slide.addChart(c, new Rectangle2D.Double(Units.toEMU(MARGIN), Units.toEMU(TOP + LINE), Units.toEMU(width),
					Units.toEMU(bottom - TOP - LINE)));
		}

		// slide is reassigned here, so the remark below lands on the table slide when a table is
		// shown and on the chart slide otherwise.
		if (chart.showTable()) {
			slide = pptx.createSlide(layout);
			// Falls back to the chart title when no table title is set.
			slide.getPlaceholder(0).setText(StringUtils.defaultIfBlank(chart.getTableTitle(), chart.title()));
			addChartTable(slide, chart, width);
		}
		// 添加备注
		addTextBox(slide, chart.remark(), bottom, width);
	}

	/**
	 * 添加表格数据，表头颜色同 Word 表格
	 */
	private void addChartTable(XSLFSlide slide, EChartsData data, double width) {
		// Builds a grid of one header row plus one row per source map, with one column per
		// "@columns" entry. It fills the grid column by column.
		List<Column> columns = data.getOption().columns();
		List<Map<String, Object>> source = data.getSource();
		// createTable takes rows then columns, e.g. 3 source rows and 4 columns make a 4 x 4
		// table.
		XSLFTable table = slide.createTable(source.size() + 1, columns.size());
		for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
			// Columns share the width equally, e.g. 648 pt over 4 columns gives 162 pt each.
			table.setColumnWidth(colIndex, width / columns.size());
			XSLFTableCell cell = table.getCell(0, colIndex);
			cell.setFillColor(H_COLOR);
			// Header cells show the column label in bold white on H_COLOR and keep the default
			// font size.
			XSLFTextRun run = cell.setText(columns.get(colIndex).label());
			run.setBold(true);
			run.setFontColor(Color.WHITE);
			// Row rowIndex of the source becomes table row rowIndex + 1, below the header.
			for (int rowIndex = 0; rowIndex < source.size(); rowIndex++) {
				// Each cell reads the map key named by the column's prop; a missing key yields "",
				// so the cell is empty rather than an error.
				String value = MapUtils.getString(source.get(rowIndex), columns.get(colIndex).prop(), "");
				table.getCell(rowIndex + 1, colIndex).setText(value).setFontSize(14d);
			}
		}
		// Placed at TOP, where chart slides put their description; table slides have no
		// description box.
		table.setAnchor(new Rectangle2D.Double(MARGIN, TOP, width, 0));
	}

	/**
	 * Blank text adds nothing. Otherwise the box is MARGIN from the left, one LINE tall at y, with
	 * 16 pt text.
	 */
	private void addTextBox(XSLFSlide slide, String text, double y, double width) {
		if (StringUtils.isNotBlank(text)) {
			XSLFTextBox box = slide.createTextBox();
			box.setAnchor(new Rectangle2D.Double(MARGIN, y, width, LINE));
			box.setText(text).setFontSize(16d);
		}
	}

	/**
	 * Blank text adds no paragraph. Bullets are turned off so descriptions do not inherit the body
	 * placeholder's bullet style; bold runs, used for description titles, also take H_COLOR.
	 */
	private void addParagraph(XSLFTextShape shape, String text, boolean bold) {
		if (StringUtils.isNotBlank(text)) {
			XSLFTextParagraph paragraph = shape.addNewTextParagraph();
			paragraph.setBullet(false);
			XSLFTextRun run = paragraph.addNewTextRun();
			run.setText(text);
			run.setBold(bold);
			if (bold) {
				run.setFontColor(H_COLOR);
			}
		}
	}
}
