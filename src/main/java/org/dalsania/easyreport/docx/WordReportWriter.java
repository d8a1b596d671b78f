/*
 * Builds a Word report by inserting generated content into a .docx template loaded from the
 * classpath, then saving it to outputPath. writeWithReportData opens the template, reads the
 * heading style ids and passes control to writeReportToDocx. That method reads the page size and
 * margin, then writes the cover, a table of contents, chapters, sections, charts and tables, and
 * finally a page-number footer. Every paragraph is placed through createParagraph, which uses the
 * shared pos cursor to decide where content goes. Chart and table widths come from the page
 * fields, so readPageSetting must run before any chart or table is added.
 */
package org.dalsania.easyreport.docx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.dalsania.easyreport.echarts.Column;
import org.dalsania.easyreport.util.ChartsUtil;

public class WordReportWriter {

    /**
     * Classpath resource name that writeWithReportData opens unless resetTemplateFile replaced it.
     */
    public static final String DEFAULT_TEMPLATE_FILE = "report_template_n.docx";

    private static final List<String> FILES = List.of();

    /**
     * Index into the document's body paragraphs. New content is inserted before the paragraph at
     * this index, and once it reaches the paragraph count new content is appended at the end.
     */
    private int pos = 0;

    /**
     * Left page margin in twips, read from the template. It is also used for the right side when
     * computing tableWidth.
     */
    private int margin;

    /**
     * Page width in twips, read from the template's section properties.
     */
    private int pageWidth;

    private String templateFile = DEFAULT_TEMPLATE_FILE;

    private final String outputPath;
    /**
     * Style ids looked up from the template's "heading 1" and "heading 2" styles. They must be set
     * before any chapter or section title is written.
     */
    private String heading1Sid;
    private String heading2Sid;

    public WordReportWriter(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Usable width between the margins, in twips. For example, pageWidth 11906 and margin 1800
     * give 11906 - 3600 = 8306.
     */
    private int tableWidth() {
        return pageWidth - 2 * margin;
    }

    // twips 转换为 EMU
    private int chartWidth() {
        // Dividing twips by 20 gives points, and points times EMU_PER_POINT gives EMU. Multiplying
        // first keeps precision: 12700 * 8306 / 20 = 5,274,310 EMU.
        return Units.EMU_PER_POINT * tableWidth() / 20;
    }

    private int chartHeight() {
        // Height is 9/16 of the width with integer division, so 5,274,310 * 9 / 16 = 2,966,799
        // EMU.
        return chartWidth() * 9 / 16;
    }

    public void resetPos(int pos) {
        // Negative values are ignored. A value at or past the paragraph count makes all later
        // content append at the end.
        if (pos > -1)
            this.pos = pos;
    }

    public void resetTemplateFile(String templateFile) {
        // A null name, or one not contained in FILES, leaves the current template unchanged.
        if (templateFile != null && FILES.contains(templateFile))
            this.templateFile = templateFile;
    }

    private void readPageSetting(XWPFDocument document) {
        // The template body must have section properties with pgMar and pgSz. Otherwise these
        // chained getters yield null and the reads throw.
        CTPageMar pgMar = document.getDocument().getBody().getSectPr().getPgMar();
        CTPageSz pgSz = document.getDocument().getBody().getSectPr().getPgSz();
        // The values are parsed as plain integers. A measure written with units would throw
        // NumberFormatException.
        margin = Integer.parseInt(pgMar.getLeft().toString());
        pageWidth = Integer.parseInt(pgSz.getW().toString());
    }

    private XWPFParagraph createParagraph(XWPFDocument document) {
        List<XWPFParagraph> plist = document.getParagraphs();
        // Once pos is past the last body paragraph, content is appended at the end of the
        // document.
        if (pos >= plist.size()) {
            return document.createParagraph();
        }
        // The new paragraph goes before the paragraph at pos, and pos then moves past the new one.
        // Repeated calls therefore stack content in order ahead of the same template paragraph.
        return document.insertNewParagraph(plist.get(pos++).getCTP().newCursor());
    }

    private XWPFTable createTableAfter(XWPFDocument document, int row, int col) {
        // A paragraph is created first so the table is placed at the current insertion point
        // rather than always at the end.
        XWPFParagraph p = createParagraph(document);
        XWPFTable t = document.insertNewTbl(p.getCTP().newCursor());
        for (int i = 0; i < row; i++) {
            // Rows and cells that already exist are reused and only missing ones are created, so
            // the table has at least row rows of col cells.
            XWPFTableRow tabRow = t.getRow(i) == null ? t.createRow() : t.getRow(i);
            for (int k = 0; k < col; k++) {
                if (tabRow.getCell(k) == null) {
                    tabRow.createCell();
                }
            }
        }
        return t;
    }

    public void writeWithReportData(ReportData reportData) {
        // A missing template resource gives a null stream, and requireNonNull turns that into a
        // NullPointerException before POI parses anything.
        try (InputStream fis = WordReportWriter.class.getClassLoader().getResourceAsStream(templateFile);
             XWPFDocument document = new XWPFDocument(Objects.requireNonNull(fis))) {
            XWPFStyles styles = document.getStyles();
            // The template must define styles with these names, because getStyleId is called on
            // the lookup result directly.
            heading1Sid = styles.getStyleWithName("heading 1").getStyleId();
            heading2Sid = styles.getStyleWithName("heading 2").getStyleId();
            // pos is not reset here, so a second call on the same writer continues from where the
            // previous one stopped unless resetPos is called.
            writeReportToDocx(document, reportData);
            // The output file is written only after all content has been built in memory.
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                document.write(out);
            }
        } catch (IOException | InvalidFormatException e) {
            // IO and format failures are rethrown unchecked, so callers see a RuntimeException
            // that wraps the cause.
            throw new RuntimeException(e);
        }

    }

    private void writeReportToDocx(XWPFDocument document, ReportData reportData) throws IOException, InvalidFormatException {
        // This must come first, because chart and table sizes depend on margin and pageWidth.
        readPageSetting(document);
        addFirstPageTitle(document, reportData);

        // Skips one template paragraph, so that paragraph stays between the cover lines and the
        // table of contents.
        pos++;
        // 添加目录
        addChapterPage(document, reportData);

        List<ReportChapter> chapters = reportData.getChapters();
        // Chapters are written in list order. addChapterTitle starts each one on a new page.
        for (ReportChapter chapter : chapters) {
            // 添加章节级别1 标题
            addChapterTitle(document, chapter);

            // 添加章节描述
            addChapterDescription(document, chapter);

            List<ReportSection> sections = chapter.getSections();
            if (CollectionUtils.isNotEmpty(sections)) {
                for (ReportSection section : sections) {
                    // 添加小节级别2标题
                    addSectionTitle(document, section);

                    // 处理图表类型的数据
                    if ("charts".equals(section.getType())) {
                        // 添加图表section内容
                        addChartsSection(document, section);
                    }
                }
            }
        }
        // 添加页脚 页码
        addPageNumbers(document);
    }

    // 添加报告章节目录
    private void addChapterPage(XWPFDocument document, ReportData reportData) {
        XWPFParagraph p1 = createParagraph(document);
        // The contents list starts on a new page, with 400 twips of spacing above and below its
        // heading.
        p1.setPageBreak(true);
        p1.setSpacingBefore(400);
        p1.setSpacingAfter(400);
        p1.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun r1 = p1.createRun();
        r1.setText("目录");
        r1.setBold(true);
        r1.setFontSize(20);
        r1.setColor(DocxConst.H_COLOR);
        r1.setFontFamily(DocxConst.FONT_FAMILY);

        List<ReportChapter> chapters = reportData.getChapters();
        for (ReportChapter chapter : chapters) {
            // The hyperlink anchor uses this name, while addChapterTitle writes the bookmark from
            // chapter.getBookmarkName(). The link resolves only when the two match.
            String bookmarkName = reportData.addOrGetBookmarkName(chapter);
            XWPFParagraph p = createParagraph(document);
            p.setSpacingAfter(300);
            p.setIndentationLeft(400);

            // The run is built on the hyperlink's own run element instead of p.createRun(), so the
            // text is inside the clickable link.
            CTHyperlink link = p.getCTP().addNewHyperlink();
            link.setAnchor(bookmarkName);
            link.setHistory(true);
            XWPFRun r = new XWPFRun(link.addNewR(), p);
            r.setText(chapter.getTitle());
            r.setFontSize(16);
            r.setColor(DocxConst.H_COLOR);
            r.setUnderline(UnderlinePatterns.SINGLE);
            r.setBold(true);
        }
    }

    /**
     * 添加章节描述
     */
    private void addChapterDescription(XWPFDocument document, ReportChapter chapter) {
        List<ReportDescription> descriptions = chapter.getDescriptions();
        if (CollectionUtils.isNotEmpty(descriptions)) {
            for (ReportDescription description : descriptions) {
                String title = description.getTitle();

                String text = description.getText();

                // Title and text are independent: either may be blank and is then skipped without
                // affecting the other.
                if (StringUtils.isNotBlank(title)) {
                    XWPFParagraph p = createParagraph(document);
                    // 首行缩进400
                    p.setIndentationFirstLine(400);
                    p.setSpacingAfter(100);

                    XWPFRun r = p.createRun();
                    r.setText(title);
                    r.setFontSize(12);
                    r.setBold(true);
                    r.setColor(DocxConst.H_COLOR);
                    r.setFontFamily(DocxConst.FONT_FAMILY);

                }

                if (StringUtils.isNotBlank(text)) {
                    XWPFParagraph p = createParagraph(document);
                    p.setIndentationFirstLine(400);
                    p.setSpacingBetween(1.5, LineSpacingRule.AUTO);

                    XWPFRun r = p.createRun();
                    r.setText(text);
                    r.setFontSize(10);
                    r.setFontFamily(DocxConst.FONT_FAMILY);

                }

            }
        }

    }


    /**
     * POI设置word页面属性，如页面大小或者边距
     *
     * @param doc      分析的对象
     * @param marginCm 边距大小，单位为厘米
     */
    @Deprecated
    public void pageSetting(XWPFDocument doc, double marginCm) {
        // Ensures sectPr, pgSz and pgMar exist before setting them, because a template may lack
        // any of them.
        CTBody body = doc.getDocument().getBody();

        CTSectPr sectPr = body.getSectPr();

        if (sectPr == null) {
            sectPr = body.addNewSectPr();
        }

        // 设置页面大小
        CTPageSz pgSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        pgSz.setW(BigInteger.valueOf(12096L)); // 宽度（单位：twips）
        pgSz.setH(BigInteger.valueOf(17107L)); // 高度（单位：twips）

        // 设置页面边距
        CTPageMar pageMar = sectPr.getPgMar();
        if (pageMar == null) {
            pageMar = sectPr.addNewPgMar();
        }

        // The cast truncates any fraction. For example, marginCm 2.5 gives 576 * 2.5 = 1440,
        // applied to all four sides.
        BigInteger margin = BigInteger.valueOf((long) (576 * marginCm));
        pageMar.setTop(margin);
        pageMar.setBottom(margin);
        pageMar.setLeft(margin);
        pageMar.setRight(margin);
    }

    /**
     * 添加图表section内容
     */
    private void addChartsSection(XWPFDocument document, ReportSection section) throws IOException, InvalidFormatException {
        List<EChartsData> charts = section.getCharts();
        if (CollectionUtils.isNotEmpty(charts)) {
            for (EChartsData chart : charts) {
                // 添加标题
                addChartTitle(document, chart);

                // 添加图表描述
                addRemark(document, chart.getDescrption());

                // 添加图表
                if (chart.showChart()) {
                    // The paragraph is created even when the chart kind matches none of the three
                    // branches, leaving an empty paragraph.
                    XWPFRun r = createParagraph(document).createRun();
                    if (chart.isBar() || chart.isDoughnut() || chart.isPie()) {
                        // Every chart is sized to the table width at a 16:9 ratio, whatever its
                        // type.
                        XWPFChart c = document.createChart(r, this.chartWidth(), this.chartHeight());
                        if (chart.isBar()) {
                            ChartsUtil.createBarChart(c, chart);
                        } else if (chart.isDoughnut()) {
                            ChartsUtil.createDoughnutChart(c, chart);
                        } else if (chart.isPie()) {
                            ChartsUtil.createPieChart(c, chart);
                        }
                    }
                }
                // 添加表格
                if (chart.showTable()) {
                    // The table title is optional, and the table follows it directly.
                    addChartTableTitle(document, chart);
                    addChartTable(document, chart);
                }
                // 添加 和报告相关的备注
                addRemark(document, chart.remark());
            }
        }

    }

    /**
     * 添加标题内容
     */
    private void addChapterTitle(XWPFDocument document, ReportChapter chapter) {
        XWPFParagraph p = createParagraph(document);
        // The page break puts each chapter on its own page. The heading 1 style lets Word treat it
        // as a first-level heading.
        p.setPageBreak(true);
        p.setSpacingAfter(200);
        p.setStyle(heading1Sid);
        CTP ctp = p.getCTP();


        // The bookmark opens before the title run and closes after it at bookmarkEnd, so it spans
        // the heading text.
        CTBookmark ctBookmark = ctp.addNewBookmarkStart();
        ctBookmark.setName(chapter.getBookmarkName());
        // 书签在段落内：按文档中已有的书签数（含本书签）编号，保证 id 唯一
        ctBookmark.setId(BigInteger.valueOf(document.getParagraphs().stream().mapToInt(x -> x.getCTP().sizeOfBookmarkStartArray()).sum()));

        XWPFRun r = p.createRun();
        r.setText(chapter.getTitle());
        r.setBold(true);
        r.setFontSize(20);
        r.setColor(DocxConst.H_COLOR);
        r.setFontFamily(DocxConst.FONT_FAMILY);

        // The end marker must carry the same id as the start marker for Word to pair them.
        CTMarkupRange ctBookmarkEnd = ctp.addNewBookmarkEnd();
        ctBookmarkEnd.setId(ctBookmark.getId());
    }

    /**
     * 添加二级标题内容
     */
    private void addSectionTitle(XWPFDocument document, ReportSection section) {
        XWPFParagraph p = createParagraph(document);
        // Unlike chapters, sections break the page only when section.pageBreak() says so.
        p.setPageBreak(section.pageBreak());
        p.setSpacingAfter(200);
        p.setStyle(heading2Sid);

        XWPFRun r = p.createRun();
        r.setText(section.getTitle());
        r.setBold(true);
        r.setFontSize(16);
        r.setColor(DocxConst.H_COLOR);
        r.setFontFamily(DocxConst.FONT_FAMILY);
    }

    /**
     * 添加图表标题
     */
    private void addChartTitle(XWPFDocument document, EChartsData chartsData) {
        XWPFParagraph p = createParagraph(document);
        // Chart titles use a fixed 12pt bold run without the report font family.
        p.setPageBreak(chartsData.pageBreak());
        p.setAlignment(ParagraphAlignment.LEFT); // 靠左对齐
        p.setSpacingAfter(100);

        XWPFRun r = p.createRun();
        r.setText(chartsData.title());
        r.setBold(true);
        r.setFontSize(12);
    }

    /**
     * 添加对图表的描述
     */
    private void addRemark(XWPFDocument document, String remark) {
        // A blank or null remark adds no paragraph, so addChartsSection can call this for optional
        // fields.
        if (StringUtils.isNotBlank(remark)) {
            XWPFParagraph p = createParagraph(document);
            p.setSpacingBetween(1.5, LineSpacingRule.AUTO);

            XWPFRun r = p.createRun();
            r.setText(remark);
            r.setFontSize(10);
            r.setFontFamily(DocxConst.FONT_FAMILY);
        }
    }

    /**
     * 添加第一页标题内容
     */
    private void addFirstPageTitle(XWPFDocument document, ReportData reportData) {
        // The cover has three centered lines: hospital name, report name and date range, with
        // spacing above each.
        XWPFParagraph p1 = createParagraph(document);
        p1.setAlignment(ParagraphAlignment.CENTER);
        p1.setSpacingBefore(2000);
        XWPFRun r1 = p1.createRun();
        r1.setText(reportData.getHospitalName());
        r1.setBold(true);
        r1.setFontSize(36);
        r1.setFontFamily(DocxConst.FONT_FAMILY);
        r1.setColor(DocxConst.H_COLOR);

        XWPFParagraph p2 = createParagraph(document);
        p2.setAlignment(ParagraphAlignment.CENTER);
        p2.setSpacingBefore(500);
        XWPFRun r2 = p2.createRun();
        r2.setText(reportData.getReportName());
        r2.setBold(true);
        r2.setFontSize(42);
        r2.setFontFamily(DocxConst.FONT_FAMILY);
        r2.setColor(DocxConst.H_COLOR);

        XWPFParagraph p3 = createParagraph(document);
        p3.setAlignment(ParagraphAlignment.CENTER);
        p3.setSpacingBefore(500);
        XWPFRun r3 = p3.createRun();
        r3.setText("时间：" + reportData.getDateRangeStr());
        r3.setBold(true);
        r3.setFontSize(20);
        r3.setFontFamily(DocxConst.FONT_FAMILY);
        r3.setColor(DocxConst.H_COLOR);
    }

    /**
     * 添加表格单独标题
      */
    private void addChartTableTitle(XWPFDocument document, EChartsData chartsData) {
        // A blank table title adds nothing. When present, the same getter is read again for the
        // run text.
        String text = chartsData.getTableTitle();
        if (StringUtils.isNotBlank(text)) {
            XWPFParagraph p = createParagraph(document);
            p.setSpacingAfter(100);

            XWPFRun r = p.createRun();
            r.setText(chartsData.getTableTitle());
            r.setBold(true);
            r.setFontSize(12);
        }
    }

    /**
     * 添加表格数据
     */
    private void addChartTable(XWPFDocument document, EChartsData data) {
        List<Column> columns = data.getOption().columns();
        List<Map<String, Object>> source = data.getSource();
        int columnsCount = columns.size();
        // One extra row holds the header. An empty source gives a header-only table.
        int rowsCount = source.size() + 1;

        // The table width is set to the usable page width in twips and centered, matching the
        // chart width.
        XWPFTable table = this.createTableAfter(document, rowsCount, columnsCount);

        // 设置表格宽度
        table.setWidth(tableWidth());
        table.setTableAlignment(TableRowAlign.CENTER);


        // 设置表头
        CTTbl ctTbl = table.getCTTbl();
        // A grid is created if absent. Each header column below appends one 2000-twip grid column
        // to it.
        CTTblGrid tblGrid = ctTbl.getTblGrid();
        if (tblGrid == null) {
            tblGrid = ctTbl.addNewTblGrid();
        }

        XWPFTableRow headerRow = table.getRow(0);
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            XWPFTableCell cell = headerRow.getCell(i);
            XWPFParagraph cellPara = cell.getParagraphs().getFirst();
            cellPara.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun run = cellPara.createRun();
            run.setText(column.label());
            run.setBold(true);
            run.setColor("ffffff");
            // Header cells are filled with H_COLOR behind white bold text. Cell properties and
            // shading are created only when missing.
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTShd ctShd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
            ctShd.setFill(DocxConst.H_COLOR);

            CTTblGridCol gridCol = tblGrid.addNewGridCol();
            gridCol.setW(BigInteger.valueOf(2000));
        }

        // 设置数据行
        for (int rowIndex = 0; rowIndex < source.size(); rowIndex++) {
            Map<String, Object> sourceData = source.get(rowIndex);
            // Data row n of source goes to table row n + 1 because row 0 is the header.
            XWPFTableRow dataRow = table.getRow(rowIndex + 1);
            for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
                Column column = columns.get(colIndex);
                XWPFTableCell cell = dataRow.getCell(colIndex);
                XWPFParagraph cellPara = cell.getParagraphs().getFirst();
                cellPara.setAlignment(ParagraphAlignment.CENTER);
                // A missing key or null value gives an empty cell. Other values are converted to
                // their string form.
                String value = MapUtils.getString(sourceData, column.prop(), "");
                cell.setText(value);
            }
        }

    }

    /**
     * Installs a centered default footer with a PAGE field between the two text parts. Being
     * static, it uses no writer state.
     */
    public static void addPageNumbers(XWPFDocument document) {
        XWPFHeaderFooterPolicy policy = document.getHeaderFooterPolicy();
        if (policy == null) {
            policy = document.createHeaderFooterPolicy();
        }

        // A header/footer policy is created if the document has none, and the default footer comes
        // from it.
        XWPFFooter footer = policy.createFooter(STHdrFtr.DEFAULT);
        XWPFParagraph paragraph = footer.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);

        // 使用域代码添加页码
        XWPFRun run = paragraph.createRun();
        run.setText("第 ");
        // The BEGIN marker follows the leading text in the same run. The PAGE instruction and the
        // END marker go in the next run, with no separate cached result, so the number is produced
        // when the field is evaluated.
        CTFldChar simpleField = run.getCTR().addNewFldChar();
        simpleField.setFldCharType(STFldCharType.BEGIN);

        run = paragraph.createRun();
        CTText ctText = run.getCTR().addNewInstrText();
        ctText.setStringValue("PAGE");

        simpleField = run.getCTR().addNewFldChar();
        simpleField.setFldCharType(STFldCharType.END);

        run = paragraph.createRun();
        run.setText(" 页");
    }


}
