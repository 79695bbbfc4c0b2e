/*
 * Stands in for every web service the app calls: the API hosts (app parameters, menu, catalogue,
 * kiosk and editor logins, purchases, content updates, push registration, spare notice, enlisting),
 * the file hosts (covers, issue documents, enrichments and reflow zips, icons, ad images), the ad
 * server, the audience hit and the web pages. One handler serves HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443 (key store target/tls/stub.p12), in the JVM of the tests and the start class; the
 * host names reach it through -Djdk.net.hosts.file. Replies are computed from the catalogue in
 * stubs/server/data (see Catalogue).
 */
package com.melvarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** One request as received. */
	public static class Request {
		public final String method, host, path;
		/** Query and form parameters, decoded. */
		public final Map<String, String> params;
		/** The Range header, or null. */
		public final String range;

		Request(String method, String host, String path, Map<String, String> params, String range) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.params = params;
			this.range = range;
		}

		@Override
		public String toString() {
			return method + " " + host + path + " " + params + (range != null ? " " + range : "");
		}
	}

	private static StubServer running;
	/**
	 * The two JDK servers; also kept in the system properties, so that a copy of this class loaded
	 * by another class loader (another Robolectric sandbox) can stop them and take the ports.
	 */
	private final Object[] servers;

	private final Catalogue catalogue;
	private final HttpServer http;
	private final HttpsServer https;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Files whose next download stops after that many bytes until releaseFiles (a cut or slow network). */
	private final Map<String, Integer> holds = new ConcurrentHashMap<String, Integer>();
	private final CountDownLatch release = new CountDownLatch(1);
	/** Milliseconds to wait before answering, by the last segment of a path (e.g. "fetchAppInfos"). */
	private final Map<String, Long> delays = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

	/**
	 * Starts the server, or returns the one already running. Data is read from stubs/server/data and
	 * the key store from target/tls, both under the working directory (the project's root).
	 */
	public static synchronized StubServer start() {
		if (running == null || System.getProperties().get(StubServer.class.getName()) != running.servers) {
			try {
				running = new StubServer();
			} catch (BindException e) {
				throw new IllegalStateException("Stand-in server: 127.0.0.1:80 or :443 is already bound by another process", e);
			} catch (Exception e) {
				throw new IllegalStateException("Stand-in server failed to start", e);
			}
		}
		return running;
	}

	private StubServer() throws Exception {
		catalogue = new Catalogue(new File("stubs/server/data"));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		InputStream in = new FileInputStream("target/tls/stub.p12");
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		Object[] previous = (Object[]) System.getProperties().get(StubServer.class.getName());
		if (previous != null) {
			((HttpServer) previous[0]).stop(0);
			((HttpServer) previous[1]).stop(0);
		}
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create();
		https = HttpsServer.create();
		try {
			http.bind(new InetSocketAddress(local, 80), 50);
			https.bind(new InetSocketAddress(local, 443), 50);
		} catch (IOException e) {
			http.stop(0);
			throw e;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		ThreadFactory daemons = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "stub-server");
				thread.setDaemon(true);
				return thread;
			}
		};
		http.setExecutor(Executors.newCachedThreadPool(daemons));
		https.setExecutor(Executors.newCachedThreadPool(daemons));
		http.createContext("/", handler("http"));
		https.createContext("/", handler("https"));
		http.start();
		https.start();
		servers = new Object[] {http, https};
		System.getProperties().put(StubServer.class.getName(), servers);
	}

	public void stop() {
		release.countDown();
		synchronized (StubServer.class) {
			http.stop(0);
			https.stop(0);
			System.getProperties().remove(StubServer.class.getName(), servers);
			running = null;
		}
	}

	/** The requests received since the start or the last clearRequests, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	public void clearRequests() {
		requests.clear();
	}

	/**
	 * Marks a part of an issue ("DOCUMENT", "ENRICHEMENT" or "REFLOW") as updated: newer date, next
	 * version of its file (new content and size).
	 */
	public void updatePart(String contentId, String part) throws Exception {
		catalogue.changePart(contentId, part, false);
	}

	/** Marks a part of an issue as deleted: no longer listed nor served, reported as -1 by checkContentUpdate. */
	public void deletePart(String contentId, String part) throws Exception {
		catalogue.changePart(contentId, part, true);
	}

	/** Makes a file of files.kiosk.example (e.g. "ED004.mz") answer that HTTP code; 0 serves it again. The spare host still serves it. */
	public void failFile(String name, int httpCode) {
		catalogue.failFile(name, httpCode);
	}

	/** The next download of that file (e.g. "FR001.mz") sends its first bytes, then waits for releaseFiles() or stop(). */
	public void holdFile(String name, int bytes) {
		holds.put(name, bytes);
	}

	/** Lets the held downloads go on. */
	public void releaseFiles() {
		release.countDown();
	}

	/** Sets a fetchAppInfos key (e.g. AndroidPushKey, corporateWebLoginUrl); null removes it. */
	public void setAppParameter(String key, Object value) throws Exception {
		catalogue.setAppParameter(key, value);
	}

	/** Replaces a top-level key of app.json (e.g. "menu", "storeSubscriptions"); null removes it. */
	public void setAppData(String key, Object value) throws Exception {
		catalogue.setAppData(key, value);
	}

	public void refuseRegistration(boolean refuse) throws Exception {
		catalogue.refuseRegistration(refuse);
	}

	public void setCampaignEnabled(String campaignName, boolean enabled) throws Exception {
		catalogue.setCampaignEnabled(campaignName, enabled);
	}

	/** The devices (uuId) allowed for a kiosk login; none means any device. */
	public void setAllowedDevices(String kioskLogin, String... uuIds) throws Exception {
		catalogue.setAllowedDevices(kioskLogin, uuIds);
	}

	/** Makes the answers to the paths ending with that name (e.g. "fetchAppInfos") come that many ms late. */
	public void delay(String name, long millis) {
		delays.put(name, millis);
	}

	/** Sets a key of an issue in the catalogue (e.g. "ReadingDirection", "onePageMode"). */
	public void setIssueField(String contentId, String key, Object value) throws Exception {
		catalogue.setIssueField(contentId, key, value);
	}

	/** The current document of an issue, as a password-protected container. */
	public byte[] protectedDocument(String contentId, String password) throws Exception {
		return catalogue.protectedDocument(contentId, password);
	}

	private HttpHandler handler(final String scheme) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Catalogue.Reply reply;
				Integer held = null;
				try {
					String hostHeader = exchange.getRequestHeaders().getFirst("Host");
					URI uri = exchange.getRequestURI();
					Map<String, String> params = new LinkedHashMap<String, String>();
					parse(uri.getRawQuery(), params);
					String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
					byte[] body = exchange.getRequestBody().readAllBytes();
					if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
						parse(new String(body, StandardCharsets.UTF_8), params);
					}
					Request request = new Request(exchange.getRequestMethod(), hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT),
							uri.getPath(), params, exchange.getRequestHeaders().getFirst("Range"));
					requests.add(request);
					Long delay = delays.get(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
					if (delay != null) {
						Thread.sleep(delay);
					}
					reply = catalogue.answer(request, scheme + "://" + hostHeader + uri.getPath());
					held = reply.code / 100 == 2 ? holds.remove(uri.getPath().substring(1)) : null;
				} catch (Exception e) {
					e.printStackTrace();
					reply = new Catalogue.Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				exchange.getResponseHeaders().set("Content-Type", reply.type);
				for (Map.Entry<String, String> header : reply.headers.entrySet()) {
					exchange.getResponseHeaders().set(header.getKey(), header.getValue());
				}
				exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
				OutputStream out = exchange.getResponseBody();
				if (held != null && held < reply.body.length) {
					out.write(reply.body, 0, held);
					out.flush();
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					out.write(reply.body, held, reply.body.length - held);
				} else {
					out.write(reply.body);
				}
				out.close();
			}
		};
	}

	private static void parse(String text, Map<String, String> params) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
					equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}
}
