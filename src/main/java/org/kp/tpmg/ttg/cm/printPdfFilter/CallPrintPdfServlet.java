/*
 * Turns posted page HTML into a framed PDF view. doPost saves the markup as a file in the web
 * app's print folder and posts that file's web path to the service named by the PrintPdfUrl init
 * parameter. renderPDFResponse then answers with a page framing the PDF the service names. init
 * must run first, since both methods read init parameters through the stored ServletConfig.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CallPrintPdfServlet extends HttpServlet implements PathConstants{
	private static final long serialVersionUID = 8059202173847979887L;
	private ServletConfig servletConfig;
	/**
	 * Used both for the declared request charset and for encoding the query bytes, so the two
	 * always agree.
	 */
	private final String CHARSET = "UTF-8";
	public void init(final ServletConfig servletConfig){
		this.servletConfig = servletConfig;
	}
	public void doPost(final HttpServletRequest request,final HttpServletResponse response) throws ServletException{
		String innerHTML = null;
		final String printPDFAppURL = this.servletConfig.getInitParameter("PrintPdfUrl");
	final String printFolderPath = request.getSession().getServletContext().getRealPath(PATH_TO_PRINT_FOLDER);
		// FileUtil cuts appPath and appContext from the request URL; appContext prefixes
		// stylesheet links in the saved page, appPath prefixes the path sent to the service.
		final String appPath = FileUtil.extractToLastToken('/', request.getRequestURL().toString());
		String query = null;
		OutputStream output = null;
		final String appContext = FileUtil.extractLastToken('/', appPath);
		try {
			// Re-decode the parameter bytes as UTF-8
			innerHTML = new String(request.getParameter("innerHTML").getBytes("iso-8859-1"),"utf-8");
		final String	localHtmlFile = WriteToLocalFile.writeToLocalFile(innerHTML, printFolderPath, appContext);
			// For a saved file pdfview_42.html the value is appPath +
			// "/static_includes/printFolder/pdfview_42.html".
			query = String.format("localHtmlFile=%s",appPath + "/" + PATH_TO_PRINT_FOLDER + "/" + localHtmlFile);
			final URLConnection connection= new URL(printPDFAppURL).openConnection();
			connection.setDoOutput(true); // Triggers POST.
			connection.setRequestProperty("Accept-Charset", CHARSET);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
			output= connection.getOutputStream();
			output.write(query.getBytes(CHARSET));
			// The body must be written before this call, since reading the response headers sends
			// the request and ends its output.
			renderPDFResponse(response, connection);
			((HttpURLConnection) connection).disconnect();
			
		} catch (final MalformedURLException malformedURLException) {
			// doPost declares only ServletException, so URL and I/O failures are wrapped.
			throw new ServletException(malformedURLException);
		}catch (final IOException ioException) {
			throw new ServletException(ioException);
		} finally{
			if(output != null){
				try {
					output.close();
				} catch (final IOException exception) {
					throw new ServletException(exception);
				}
			}
		}
	}
	/**
	 * Writes an XHTML page whose iframe points at the PDF, whose name FileUtil takes from the
	 * service's Content-Disposition header, split at '='.
	 */
	private void renderPDFResponse(final HttpServletResponse response,final URLConnection connection){
		PrintWriter responseOutputStream = null;
		try {
			responseOutputStream = response.getWriter();
		} catch (final IOException ioException) {
			
			ioException.printStackTrace();
		}
		responseOutputStream.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\r\n");
		responseOutputStream.write("\t\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> \r\n");
		responseOutputStream.write("<html class=\"js\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\r\n");
		responseOutputStream.write("<head>\r\n</head>\r\n");
		responseOutputStream.write("<body>\r\n");
		String fileName = FileUtil.extractLastToken('=',connection.getHeaderField("Content-Disposition"));
		
		// Only a non-null name gets the PrintPdfFileLocation prefix; a null one is concatenated
		// below as the text null.
		if(fileName!=null) {
			fileName = this.servletConfig.getInitParameter("PrintPdfFileLocation") + fileName;
		}
		responseOutputStream.write("<iframe src=\""+fileName+"\" style=\"width:800px; height:900px;\" frameborder=\"0\"></iframe>");
		responseOutputStream.write("</body> \r\n");
		responseOutputStream.write("</html>");
	}
}
