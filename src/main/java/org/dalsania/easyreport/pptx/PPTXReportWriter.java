package org.dalsania.easyreport.pptx;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.dalsania.easyreport.docx.ReportData;

public class PPTXReportWriter {
	private final String templateFile;

	private final String outputPath;

	public PPTXReportWriter(String templateFile, String outputPath) {
		this.templateFile = templateFile;
		this.outputPath = outputPath;
	}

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
	}
}
