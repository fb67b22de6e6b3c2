/*
 * 스탠드인(stand-in): 광고 서버, 소재/트래킹 서버와 스토어 페이지를 대신하는 작은 서버. 실제 광고 서비스가 아니며
 * 주어진 폴더의 광고만 그대로 내보내고, 받은 URL 을 모두 기록한다.
 *
 * 시작: zenlero_stubServer stub = new zenlero_stubServer(folder); stub.start();
 * SDK 의 URL 은 그대로 두고 JVM 의 프록시 설정으로 이 서버에 보낸다 (useAsProxy 가 http.proxyHost/http.proxyPort,
 * https.proxyHost/https.proxyPort 를 127.0.0.1 과 이 서버의 포트로 맞추고, 광고 서버와 스토어 페이지의 인증서
 * stubs/store.p12 만 믿도록 기본 SSLContext 를 바꾼다).
 *
 * 폴더 구성:
 *   MEDIA/SLOT.xml              xml=vast 응답 (없으면 광고 없는 VAST)
 *   MEDIA/SLOT.json             xml=json 응답 (없으면 {"adverts":[]})
 *   files/NAME                  경로가 /NAME 으로 끝나는 URL 의 소재 (Content-Length, Last-Modified 포함)
 *   apps/PACKAGE.properties     스토어 페이지 정보: title, icon, developer, rating, reviews, screenshots(공백 구분)
 * 그 밖의 URL (트래킹 등) 은 빈 200 으로 답한다.
 */
package com.zenlero.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves canned ad, asset and store-page responses on a loopback port chosen by the system. start
 * must run first: it loads the PKCS12 key, builds a TLS context that trusts only that one
 * certificate, and starts an accept thread that gives each connection its own daemon thread.
 * useAsProxy and stop both read the server field, and useAsProxy also reads tls, so calling either
 * before start throws. For a CONNECT request, serve replies that the connection is established,
 * then wraps the same socket in server-side TLS and reads the inner request. answer logs every URL
 * before it picks a reply by path. requests() returns a copy taken under the list's lock, so
 * callers can iterate it while handler threads keep adding to the list.
 */
public class zenlero_stubServer {
	static final char[] STORE_PASSWORD = "stubpass".toCharArray();
	final File folder;
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	ServerSocket server;
	SSLContext tls;

	public zenlero_stubServer(File folder) {
		this.folder = folder;
	}

	public int start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream("stubs/store.p12");
		keys.load(in, STORE_PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD);
		// 클라이언트는 이 인증서 하나만 믿는다.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("store", keys.getCertificate("store"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						});
						t.setDaemon(true);
						t.start();
					} catch (Exception e) {
						// 서버가 닫혔다.
					}
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/** JVM 의 http/https 요청을 이 서버로 보내고, 이 서버의 인증서를 믿게 한다. */
	public void useAsProxy() {
		String port = Integer.toString(server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		SSLContext.setDefault(tls);
	}

	public void stop() throws Exception {
		server.close();
	}

	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] line = in.readLine().split(" ");
			String host = skipHeaders(in);
			if (line[0].equals("CONNECT")) {
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
				ssl.setUseClientMode(false);
				in = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.ISO_8859_1));
				line = in.readLine().split(" ");
				host = skipHeaders(in);
				answer(URI.create("https://" + host + line[1]), ssl.getOutputStream());
				ssl.close();
			} else {
				answer(URI.create(line[1].startsWith("/") ? "http://" + host + line[1] : line[1]), s.getOutputStream());
			}
		} catch (Exception e) {
			System.err.println("stub: " + e);
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	// 헤더를 건너뛰고 Host 값을 돌려준다.
	static String skipHeaders(BufferedReader in) throws Exception {
		String host = "";
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
			if (h.toLowerCase(Locale.ROOT).startsWith("host:")) {
				host = h.substring(5).trim();
			}
		}
		return host;
	}

	void answer(URI uri, OutputStream out) throws Exception {
		requests.add(uri.toString());
		String path = uri.getPath();
		String query = uri.getQuery() == null ? "" : uri.getQuery();
		String[] parts = path.split("/");
		String name = parts[parts.length - 1];
		if (path.startsWith("/cgi-bin/") && parts.length == 5 && query.matches("(.*&)?xml=(vast|json)(&.*)?")) {
			// /cgi-bin/X.fcgi/MEDIA/SLOT$UUID
			boolean vast = query.matches("(.*&)?xml=vast(&.*)?");
			File ad = new File(folder, parts[3] + "/" + name.split("\\$")[0] + (vast ? ".xml" : ".json"));
			String empty = vast ? "<VAST version=\"2.0\"></VAST>" : "{\"adverts\":[]}";
			send(out, 200, ad.isFile() ? Files.readAllBytes(ad.toPath()) : empty.getBytes(StandardCharsets.UTF_8), 0);
		} else if (path.equals("/store/apps/details")) {
			File app = new File(folder, "apps/" + query.replaceAll(".*id=([^&]*).*", "$1") + ".properties");
			if (app.isFile()) {
				send(out, 200, storePage(app).getBytes(StandardCharsets.UTF_8), 0);
			} else {
				send(out, 404, new byte[0], 0);
			}
		} else if (!name.isEmpty() && new File(folder, "files/" + name).isFile()) {
			File f = new File(folder, "files/" + name);
			send(out, 200, Files.readAllBytes(f.toPath()), f.lastModified());
		} else {
			send(out, 200, new byte[0], 0);
		}
	}

	static void send(OutputStream out, int code, byte[] body, long lastModified) throws Exception {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		if (lastModified > 0) {
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			head.append("Last-Modified: ").append(http.format(new Date(lastModified))).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// DownloadHtml 이 고르는 요소만 있는 스토어 페이지
	static String storePage(File app) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(app);
		p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		in.close();
		StringBuilder shots = new StringBuilder();
		for (String shot : p.getProperty("screenshots", "").split("\\s+")) {
			if (!shot.isEmpty()) {
				shots.append("<img class=\"full-screenshot\" src=\"").append(html(shot)).append("\">");
			}
		}
		return "<html><body>"
				+ "<div class=\"document-title\"><div>" + html(p.getProperty("title", "")) + "</div></div>"
				+ "<div class=\"details-info\"><img class=\"cover-image\" src=\"" + html(p.getProperty("icon", "")) + "\"></div>"
				+ "<div class=\"document-subtitle\"><span>" + html(p.getProperty("developer", "")) + "</span></div>"
				+ "<div class=\"header-star-badge\"><div class=\"stars-container\"><div class=\"current-rating\" style=\"width: "
				+ html(p.getProperty("rating", "")) + ";\"></div></div></div>"
				+ "<span class=\"reviews-num\">" + html(p.getProperty("reviews", "")) + "</span>"
				+ shots + "</body></html>";
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
