/*
 * Runs the servlet declared in web.xml with no servlet container. post() starts a local HTTP
 * server in place of the print service, reads the servlet class, URL pattern and init-params out
 * of web.xml, and builds Mockito mocks for the config, request and response. It then returns what
 * the servlet wrote. The received buffer and servicePort are filled by post() and read by the
 * tests afterwards, so each test calls post() before asserting on them. TemporaryFolder gives each
 * test a fresh, empty print folder, which is why exactly one saved file can be expected.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallPrintPdfServletTest {
	@Rule
	public TemporaryFolder printFolder = new TemporaryFolder();
	/**
	 * Collects every request body the print service receives; JUnit makes a new test instance per
	 * test, so runs never mix.
	 */
	private final StringBuilder received = new StringBuilder();
	/**
	 * The port is only known after binding, and tests use it to build the expected iframe URL.
	 */
	private int servicePort;

	/** Posts innerHTML to the servlet that web.xml declares, with a print service that answers the given Content-Disposition. */
	private String post(final String innerHTML, final String disposition) throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start().
		final HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		service.createContext("/", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			if (disposition != null) {
				exchange.getResponseHeaders().set("Content-Disposition", disposition);
			}
			// Length -1 means an empty body, so only the status and the optional header reach the
			// servlet.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		service.start();
		servicePort = service.getAddress().getPort();
		// Any localhost:8090 address in web.xml is rewritten to this server's port, so the
		// servlet's outgoing call lands here.
		final String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")), "UTF-8")
				.replace("localhost:8090", "localhost:" + servicePort);
		final Map<String, String> params = new HashMap<>();
		// Only name and value tags separated by whitespace are paired, and each must sit on one
		// line, since . does not cross line breaks.
		final Matcher param = Pattern.compile("<param-name>(.*)</param-name>\\s*<param-value>(.*)</param-value>").matcher(webXml);
		while (param.find()) {
			params.put(param.group(1), param.group(2));
		}
		final Matcher servletClass = Pattern.compile("<servlet-class>(.*)</servlet-class>").matcher(webXml);
		final Matcher urlPattern = Pattern.compile("<url-pattern>(.*)</url-pattern>").matcher(webXml);
		// Only the first servlet-class and url-pattern are used; if either is absent the test
		// fails here before any mocking.
		assertTrue(servletClass.find() && urlPattern.find());
		final ServletConfig config = mock(ServletConfig.class);
		// Unknown names give null from the map, as a real ServletConfig gives for a missing
		// init-param.
		when(config.getInitParameter(anyString())).thenAnswer(call -> params.get(call.getArgument(0)));
		// Deep stubs let the chained getSession().getServletContext().getRealPath() call below be
		// stubbed in one statement.
		final HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		when(request.getMethod()).thenReturn("POST");
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/printPdfFilter" + urlPattern.group(1)));
		// The print folder maps to the temporary folder, so saved pages can be listed and read
		// after the call.
		when(request.getSession().getServletContext().getRealPath(PathConstants.PATH_TO_PRINT_FOLDER)).thenReturn(printFolder.getRoot().getPath());
		when(request.getParameter("innerHTML")).thenReturn(URLEncoder.encode(innerHTML, "UTF-8"));
		final HttpServletResponse response = mock(HttpServletResponse.class);
		final StringWriter answer = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(answer));
		// The class is loaded by the name in web.xml, so the test always exercises whatever
		// servlet is declared there.
		final HttpServlet servlet = (HttpServlet) Class.forName(servletClass.group(1)).getDeclaredConstructor().newInstance();
		try {
			servlet.init(config);
			servlet.service(request, response);
		} finally {
			// Stopping in finally frees the port even when init or service throws.
			service.stop(0);
		}
		return answer.toString();
	}

	@Test
	public void savesThePageAndShowsThePdfThePrintServiceNames() throws Exception {
		// The input holds an onclick, two iframes in mixed case and a script, none of which may
		// survive, plus accents that must survive URL-encoding and UTF-8.
		final String answer = post("<p onclick=\"f()\">Crème brûlée</p><iframe src=\"ad.html\"></iframe><IFrame src=\"b.html\"></IFrame><script>f()</script>", "attachment; filename=page.pdf");
		final File[] saved = printFolder.getRoot().listFiles();
		assertEquals(1, saved.length);
		final String page = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
		assertTrue(page.contains("href=\"/printPdfFilter/static_includes/css/mdo/styles.css\""));
		// The exact match proves the body keeps only the bare paragraph.
		assertTrue(page.contains("<body  class=\"js\"   >\n<p>Crème brûlée</p>\n</body>"));
		// The one form field holds the saved page's public URL: the request's context URL plus
		// static_includes/printFolder/ and the file name.
		assertEquals("localHtmlFile=http://localhost:8080/printPdfFilter/static_includes/printFolder/" + saved[0].getName(), received.toString());
		// The PDF name is taken from after '=' in Content-Disposition and placed under the print
		// service's /pdf/ path.
		assertTrue(answer.contains("<iframe src=\"http://localhost:" + servicePort + "/pdf/page.pdf\""));
	}

	@Test
	public void answersWithoutAFileNameWhenThePrintServiceSendsNoContentDisposition() throws Exception {
		// Without the header the name is null and is written into src as the text null.
		assertTrue(post("<p>text</p>", null).contains("<iframe src=\"null\""));
	}

	@Test
	public void fileUtilSplitsAtTheLastToken() {
		// Dropping the last segment of the servlet URL yields the context URL.
		assertEquals("http://localhost:8080/printPdfFilter", FileUtil.extractToLastToken('/', "http://localhost:8080/printPdfFilter/CallPrintPdfServlet"));
		assertEquals("printPdfFilter", FileUtil.extractLastToken('/', "http://localhost:8080/printPdfFilter"));
		assertEquals("x.pdf", FileUtil.extractLastToken('=', "attachment; filename=x.pdf"));
		assertNull(FileUtil.extractLastToken('=', null));
		assertNull(FileUtil.extractToLastToken('/', null));
	}
}
