/*
 * Stand-in for the cross-promo feed server, an outside service: an HTTP server on the loopback
 * address, on a port chosen when it starts. It serves /feed, a feed of a few made-up games, and
 * each game's icon and promo image at /icon/<n>.png and /promo/<n>.png, plain PNGs of one colour.
 */
package com.sysafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInFeedServer
{
	// list, package name, title, feature_index (featured only), colour of its images
	static final Object[][] APPS = {
		{ "featured", "com.sysafen.demo.skyrace", "Sky Race", 2, 0xd32f2f },
		{ "featured", "com.sysafen.demo.gemdrop", "Gem Drop", 0, 0x1976d2 },
		{ "featured", "com.sysafen.demo.farmtown", "Farm Town", 1, 0x388e3c },
		{ "all", "com.sysafen.demo.puzzlebox", "Puzzle Box", null, 0xfbc02d },
		{ "all", "com.sysafen.demo.minigolf", "Mini Golf", null, 0x7b1fa2 },
		{ "all", "com.sysafen.enhance", "This App", null, 0x000000 },
	};

	HttpServer m_server;

	public static StandInFeedServer start() throws IOException
	{
		final StandInFeedServer feedServer = new StandInFeedServer();
		feedServer.m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		feedServer.m_server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = feedServer.serve(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if (body != null)
				{
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		feedServer.m_server.start();
		return feedServer;
	}

	public String getFeedUrl()
	{
		return getBaseUrl() + "/feed";
	}

	public void stop()
	{
		m_server.stop(0);
	}

	String getBaseUrl()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	byte[] serve(String path)
	{
		try
		{
			if (path.equals("/feed"))
				return makeFeed().toString().getBytes("UTF-8");
			if (path.startsWith("/icon/"))
				return makeImage(64, 64, (Integer) APPS[imageIndex(path)][4]);
			if (path.startsWith("/promo/"))
				return makeImage(320, 160, (Integer) APPS[imageIndex(path)][4]);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	static int imageIndex(String path)
	{
		return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.length() - ".png".length()));
	}

	JSONObject makeFeed() throws JSONException
	{
		JSONObject feed = new JSONObject();
		feed.put("featured", new JSONArray());
		feed.put("all", new JSONArray());
		for (int i = 0; i < APPS.length; ++i)
		{
			String packageName = (String) APPS[i][1];
			JSONObject app = new JSONObject();
			app.put("packagename", packageName);
			app.put("title", APPS[i][2]);
			app.put("short_description", APPS[i][2] + ", a made-up game served by the feed stand-in.");
			app.put("icon", getBaseUrl() + "/icon/" + i + ".png");
			app.put("promo", getBaseUrl() + "/promo/" + i + ".png");
			app.put("install_link", "https://play.google.com/store/apps/details?id=" + packageName);
			app.put("install_link_amazon", "http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
			// Every other game has its own link for the wall; the others leave it empty.
			app.put("install_link_moregames", i % 2 == 0 ? "https://play.google.com/store/apps/details?id=" + packageName + "&referrer=wall" : "");
			if (APPS[i][3] != null)
				app.put("feature_index", APPS[i][3]);
			feed.getJSONArray((String) APPS[i][0]).put(app);
		}
		return feed;
	}

	static byte[] makeImage(int width, int height, int colour) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(colour));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
