package com.lanviza.library.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** HttpRequester against a loopback server that keeps the last request and answers per query. */
public class HttpRequesterTest {

	private HttpServer server;
	private volatile String contentType;
	private volatile String contentEncoding;
	private volatile byte[] body;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
			body = exchange.getRequestBody().readAllBytes();
			boolean fail = "fail".equals(exchange.getRequestURI().getQuery());
			byte[] reply = (fail ? "{\"status\":\"fail\"}" : "{\"status\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String query) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + (query != null ? "?" + query : "");
	}

	/** Keeps the calls in order; await() returns them once onFinish came. */
	static class Calls extends HttpCallback {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch finished = new CountDownLatch(1);

		@Override
		public void onSuccess(String body) {
			calls.add("success " + body);
		}

		@Override
		public void onFailure(Throwable error, String body) {
			calls.add("failure " + error.getMessage() + " " + body);
		}

		@Override
		public void onFinish() {
			calls.add("finish");
			finished.countDown();
		}

		List<String> await() throws InterruptedException {
			assertTrue("onFinish not called", finished.await(10, TimeUnit.SECONDS));
			return new ArrayList<String>(calls);
		}
	}

	@Test
	public void formIsUrlEncodedAndSkipsNullValues() throws Exception {
		RequestParams params = new RequestParams();
		params.put("a", "1 2");
		params.put("token", null);
		params.put("c", "\u00e9&");
		Calls calls = new Calls();
		new HttpRequester().post(url(null), params, calls);
		assertEquals(Arrays.asList("success {\"status\":\"ok\"}", "finish"), calls.await());
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
		assertEquals("a=1+2&c=%C3%A9%26", new String(body, StandardCharsets.UTF_8));
	}

	@Test
	public void filePartMakesTheFormMultipart() throws Exception {
		RequestParams params = new RequestParams();
		params.put("sessionToken", "T");
		params.putFile("icon", new ByteArrayInputStream(new byte[] {1, 0, (byte) 0xff}), "icon.jpeg", "image/png");
		Calls calls = new Calls();
		new HttpRequester().postForm(url(null), params, false, calls);
		assertEquals(Arrays.asList("success {\"status\":\"ok\"}", "finish"), calls.await());
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf('=') + 1);
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"sessionToken\"\r\n\r\nT\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"icon\"; filename=\"icon.jpeg\"\r\n"
				+ "Content-Type: image/png\r\n\r\n\u0001\u0000\u00ff\r\n--" + boundary + "--\r\n",
				new String(body, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void gzipBodyIsCompressedOnceWhetherGivenRawOrGzipped() throws Exception {
		byte[] raw = "{\"events\":[]}".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(raw);
		}
		for (byte[] given : new byte[][] {raw, zipped.toByteArray()}) {
			Calls calls = new Calls();
			new HttpRequester().postBody(null, url("method=uploadSession"), given, "application/json", true, calls);
			assertEquals(Arrays.asList("success {\"status\":\"ok\"}", "finish"), calls.await());
			assertEquals("application/json", contentType);
			assertEquals("gzip", contentEncoding);
			assertArrayEquals(raw, new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());
		}
	}

	@Test
	public void failureStatusOrBadUrlGivesOnFailureThenOnFinish() throws Exception {
		Calls calls = new Calls();
		new HttpRequester().post(url("fail"), new RequestParams(), calls);
		assertEquals(Arrays.asList("failure HTTP 500 {\"status\":\"fail\"}", "finish"), calls.await());

		calls = new Calls();
		new HttpRequester().postBody(null, "no-scheme", new byte[0], null, false, calls);
		List<String> got = calls.await();
		assertEquals(2, got.size());
		assertTrue(got.get(0), got.get(0).startsWith("failure ") && got.get(0).endsWith(" null"));
		assertEquals("finish", got.get(1));
	}
}
