/*
 * Builds and saves the page to be converted to PDF. writeToLocalFile URL-decodes the posted
 * markup, comments out iframes, filters it through a jsoup safelist and wraps it in the shell from
 * initializeSb. It then hands the result to createFileBrowserViewState, which writes it under a
 * random name and returns that name.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.servlet.ServletException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class WriteToLocalFile implements PathConstants {

	

	/**
	 * Returns a document left open just after body; the caller must append content and the closing
	 * body and html tags. With appContext app, each stylesheet is linked as
	 * /app/static_includes/..., in CSS_FILES order.
	 */
	protected static StringBuffer initializeSb(final String appContext) {
		final StringBuffer result = new StringBuffer();
		result.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		result.append("<html   class=\"js\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" >");
		result.append("\n");
		result.append("<head>");
		result.append("\n");
		result.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n");
		result.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
		for (final String cssFile : CSS_FILES) {
			addCss(result,"/"+appContext+"/"+cssFile);
		}
	
		result.append("\n");
		result.append("</head>");
		result.append("\n");
		result.append("<body  class=\"js\"   >");
		result.append("\n");
		return result;
	}

	

	private static void addCss(final StringBuffer result, final String cssPath) {
		result
				.append("<link rel=\"stylesheet\" href=\"" + cssPath
						+ "\" type=\"text/css\" media=\"screen\" charset=\"utf-8\"/>");
		result.append("\n");

	}

	

	protected static String writeToLocalFile(final String innerHTML,	final String printFolderPath,final String appContext) throws ServletException {
		String pageString = innerHTML;
		try {
			// The markup arrives URL-encoded; decoding also turns each plus sign into a space.
			pageString = URLDecoder.decode(pageString,"utf-8");
		} catch (final UnsupportedEncodingException e) {
				throw new ServletException(e);
		}
		// Neutralize embedded iframes by turning them into HTML comments
		pageString = pageString.replaceAll("javascript:false","");
		pageString = pageString.replaceAll("<iframe","<!-- iframe");
		pageString = pageString.replaceAll("</iframe>","</iframe   -->");
		pageString = pageString.replaceAll("<IFRAME","<!-- IFRAME");
		pageString = pageString.replaceAll("</IFRAME>","</IFRAME   -->");
		// Keep only safe markup: drops those comments, scripts, event handlers and iframes in any case
		pageString = Jsoup.clean(pageString, "", Safelist.relaxed().addAttributes(":all", "class", "id", "style").preserveRelativeLinks(true), new Document.OutputSettings().prettyPrint(false));
		StringBuffer pageToConvert = WriteToLocalFile.initializeSb(appContext);
		// The null check only decides whether content is appended; the closing tags are added
		// either way.
		if (pageString != null) {
			pageToConvert.append(pageString);
		}
		
		pageToConvert.append("\n");
		pageToConvert.append("</body>");
		pageToConvert.append("\n");
		pageToConvert.append("</html>");
		
		return createFileBrowserViewState(printFolderPath,pageToConvert);
	}

	protected static String createFileBrowserViewState(
			final String folder, final StringBuffer sb) throws ServletException {
		// A random signed long, so a name can read pdfview_-123.html; random names keep concurrent
		// requests from writing to the same file.
		final String randomNumber = Long.toString(new SecureRandom().nextLong());
		final String fName = "pdfview_" + randomNumber + ".html";
		FileWriter oWrite = null;
		try {
			final File file = new File(folder + "/" + fName);
			// UTF-8 here matches the charset declared in the page's meta tag.
			oWrite = new FileWriter(file, StandardCharsets.UTF_8);
			oWrite.write(sb.toString());

		}catch (final IOException ioException) {
			throw new ServletException(ioException);
		} 
		finally {
			if (oWrite != null) {
				try {
					oWrite.close();
				} catch (final Throwable exception) {
					throw new ServletException(exception);
				}
			}
		}
		// Only the bare name is returned; the caller joins it with the print folder's web path.
		return fName;
	}


}
