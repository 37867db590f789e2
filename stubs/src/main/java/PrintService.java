/*
 * Stand-in for the print service that CallPrintPdfServlet calls (init-param PrintPdfUrl).
 * POST /print with localHtmlFile=<page URL>: fetches the page, renders it to a PDF and answers
 * with Content-Disposition: attachment; filename=<name>.pdf. GET /pdf/<name>.pdf serves that PDF.
 * Listens on localhost, port 8090 unless the first argument names another.
 */
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public class PrintService {
	public static void main(final String[] args) throws Exception {
		final Path folder = Files.createTempDirectory("pdf");
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/print", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final String url = URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8);
			final String name = UUID.randomUUID() + ".pdf";
			try (InputStream in = new URL(url).openStream(); OutputStream out = Files.newOutputStream(folder.resolve(name))) {
				final PdfRendererBuilder builder = new PdfRendererBuilder();
				builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(in, null, url)), url);
				builder.toStream(out);
				builder.run();
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
				exchange.sendResponseHeaders(200, -1);
			} catch (final Exception exception) {
				exception.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.createContext("/pdf/", exchange -> {
			final Path file = folder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
			if (Files.isRegularFile(file)) {
				exchange.getResponseHeaders().set("Content-Type", "application/pdf");
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Print service stand-in listening on http://localhost:" + port);
	}
}
