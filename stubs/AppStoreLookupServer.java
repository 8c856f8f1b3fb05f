/*
 * STAND-IN for the App Store lookup service (it is on the internet, which runs here must not
 * reach). A small HTTP server on 127.0.0.1 answers GET /lookup?bundleId=... with
 * {"resultCount":n,"results":[...]}, the catalogue's entries whose bundleId matches; the catalogue
 * file (stubs/appstore-catalogue.json) holds them under "results". Point the battery viewer at it
 * with -Dappstore.lookup=http://127.0.0.1:PORT/lookup.
 */
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The lookup stand-in's server.
 */
public class AppStoreLookupServer
{
	/**
	 * Arguments: port, catalogue path.
	 */
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("App Store lookup stand-in on http://127.0.0.1:" + args[0] + "/lookup");
	}

	/**
	 * Starts the server on the port (0: any free one) and returns it; the catalogue is read now.
	 */
	public static HttpServer start(int port, String cataloguePath) throws Exception
	{
		final Gson gson = new Gson();
		String text = new String(Files.readAllBytes(new File(cataloguePath).toPath()), StandardCharsets.UTF_8);
		Map<String, Object> file = gson.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
		final List<Map<String, Object>> catalogue = (List<Map<String, Object>>)file.get("results");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/lookup", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				String bundleID = null;
				String query = exchange.getRequestURI().getRawQuery();
				if (query != null)
				{
					String[] params = query.split("&");
					for (int i = 0; i < params.length; i++)
					{
						// Only bundleId is read. The real lookup service also honours other
						// parameters such as country, which this stub ignores.
						if (params[i].startsWith("bundleId="))
							bundleID = URLDecoder.decode(params[i].substring("bundleId=".length()), "UTF-8");
					}
				}

				ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < catalogue.size(); i++)
				{
					if (catalogue.get(i).get("bundleId").equals(bundleID))
						results.add(catalogue.get(i));
				}
				LinkedHashMap<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("resultCount", Integer.valueOf(results.size()));
				answer.put("results", results);
				System.out.println("lookup " + bundleID + ": " + results.size() + " result(s)");

				byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
