/*
 * Loads report data from a JSON file and renders the same data twice: as a Word document, and as a
 * PowerPoint deck built on a fixed template.
 */
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.dalsania.easyreport.docx.ReportData;
import org.dalsania.easyreport.docx.WordReportWriter;
import org.dalsania.easyreport.pptx.PPTXReportWriter;

/**
 * 示例：读取报告 JSON，输出 Word 报告和 PowerPoint 报告（模板 example/template.pptx）
 * 用法：ReportExample [报告JSON] [输出文件前缀]
 */
public class ReportExample {

    public static void main(String[] args) throws Exception {
        // Both arguments are optional, so with none it reads example/report.json and writes
        // target/report.docx and target/report.pptx.
        String json = args.length > 0 ? args[0] : "example/report.json";
        String out = args.length > 1 ? args[1] : "target/report";
        // ECharts 的 option 带有很多本库不用的字段，忽略之
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ReportData data = mapper.readValue(new File(json), ReportData.class);
        new WordReportWriter(out + ".docx").writeWithReportData(data);
        // The template path is relative, so the program must run from the directory that contains
        // example/.
        new PPTXReportWriter("example/template.pptx", out + ".pptx").writeWithReportData(data);
        System.out.println("written " + out + ".docx, " + out + ".pptx");
    }
}
