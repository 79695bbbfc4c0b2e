/*
 * Part of the stand-in server (see StubServer). Makes the files it serves: placeholder images (a
 * solid colour with a word), the issue document's entries, the enrichments zip and the reflow zip
 * of an issue.
 */
package com.melvarex.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IssueFiles {

	static final int PAGE_WIDTH = 300, PAGE_HEIGHT = 400;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** A solid-colour image (colour chosen by the text) with the text in the middle; format "png" or "jpg". */
	static byte[] image(int width, int height, String text, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((text.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		int size = height / 3;
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		while (size > 6 && g.getFontMetrics().stringWidth(text) > width * 9 / 10) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --size));
		}
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(text, (width - metrics.stringWidth(text)) / 2, (height + metrics.getAscent() - metrics.getDescent()) / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, out);
		return out.toByteArray();
	}

	/**
	 * The entries of an issue's document: page_n.png, thumb_n.png, the buttons' images, and last
	 * document.json (pages with the template's components of that page; page numbers from 1).
	 */
	static Map<String, byte[]> document(JSONObject issue, JSONObject template, int version) throws IOException, JSONException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		JSONArray pages = new JSONArray();
		String id = issue.getString("contentId");
		for (int n = 1; n <= issue.getInt("pages"); n++) {
			String label = id + " p" + n + (version > 1 ? " v" + version : "");
			files.put("page_" + n + ".png", image(PAGE_WIDTH, PAGE_HEIGHT, label, "png"));
			files.put("thumb_" + n + ".png", image(60, 80, String.valueOf(n), "png"));
			JSONArray components = new JSONArray();
			JSONArray all = template != null ? template.getJSONArray("components") : new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject component = new JSONObject(all.getJSONObject(i).toString());
				if (component.remove("page").equals(n)) {
					components.put(component);
					if (component.has("imageOff")) {
						files.put(component.getString("imageOff"), image(component.getInt("w"), component.getInt("h"), "OFF", "png"));
						files.put(component.getString("imageOn"), image(component.getInt("w"), component.getInt("h"), "ON", "png"));
					}
				}
			}
			pages.put(new JSONObject().put("image", "page_" + n + ".png").put("thumb", "thumb_" + n + ".png")
					.put("width", PAGE_WIDTH).put("height", PAGE_HEIGHT).put("components", components));
		}
		files.put("document.json", new JSONObject().put("pages", pages).toString().getBytes(StandardCharsets.UTF_8));
		return files;
	}

	/** The media named by the template's components, and gallery.zip (a nested zip of two images). */
	static byte[] enrichments(JSONObject template, int version) throws IOException, JSONException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		JSONArray components = template.getJSONArray("components");
		for (int i = 0; i < components.length(); i++) {
			String media = components.getJSONObject(i).optString("mediaName");
			if (media.endsWith(".png")) {
				files.put(media, image(200, 150, media + " v" + version, "png"));
			} else if (media.length() > 0) {
				files.put(media, ("placeholder media " + media + " v" + version).getBytes(StandardCharsets.UTF_8));
			}
		}
		Map<String, byte[]> gallery = new LinkedHashMap<String, byte[]>();
		gallery.put("1.png", image(200, 150, "gallery 1", "png"));
		gallery.put("2.png", image(200, 150, "gallery 2", "png"));
		files.put("gallery.zip", zip(gallery));
		return zip(files);
	}

	/** reflow.json (the template's articles), html/&lt;id&gt;.html and img/&lt;name&gt; for each article. */
	static byte[] reflow(JSONObject template, int version) throws IOException, JSONException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		JSONArray articles = template.getJSONArray("articles");
		files.put("reflow.json", articles.toString().getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < articles.length(); i++) {
			JSONObject article = articles.getJSONObject(i);
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
					.append(article.getString("title")).append("</h1><h2>").append(article.getString("subtitle"))
					.append("</h2><p>Article ").append(article.getString("id")).append(", pages ").append(article.getJSONArray("pages").join(", "))
					.append(" (version ").append(version).append(").</p>");
			JSONArray images = article.getJSONArray("images");
			for (int j = 0; j < images.length(); j++) {
				String name = images.getJSONObject(j).getString("name");
				files.put("img/" + name, image(300, 200, name, "png"));
				html.append("<img src=\"../img/").append(name).append("\"><p>").append(images.getJSONObject(j).getString("caption")).append("</p>");
			}
			files.put("html/" + article.getString("id") + ".html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		}
		return zip(files);
	}

	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			zip.putNextEntry(new ZipEntry(file.getKey()));
			zip.write(file.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
