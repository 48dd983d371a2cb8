package net.milenix.resty.web;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A small REST client in the manner of Resty: a resource is fetched, or posted to, and its
 * reply read as text or as XML. A request that fails on the way, or gets a server error, is
 * sent again a few times before giving up.
 */
public class RobustResty {

	private static final int ATTEMPTS = 3;
	private static final HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/** A form to post, url encoded. */
	public static class FormContent {
		final String body;

		FormContent(String body) {
			this.body = body;
		}

		@Override
		public String toString() {
			return body;
		}
	}

	public static FormContent form(Map<?, ?> data) {
		return new FormContent(data.entrySet().stream()
				.map(e -> URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&")));
	}

	/**
	 * Posts the form and returns the reply as text.
	 */
	public String text(URI uri, FormContent content) throws IOException {
		return new String(send(post(uri, content)), StandardCharsets.UTF_8);
	}

	public String text(String uri, FormContent content) throws IOException {
		return text(URI.create(uri), content);
	}

	/**
	 * Gets the resource and parses it as XML.
	 */
	public XMLResource xml(String uri) throws IOException {
		return new XMLResource(send(HttpRequest.newBuilder(URI.create(uri))
				.timeout(Duration.ofSeconds(30)).GET().build()));
	}

	private static HttpRequest post(URI uri, FormContent content) {
		return HttpRequest.newBuilder(uri)
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(content.body))
				.build();
	}

	/**
	 * Waits 1 s after the first failure and 2 s after the second.
	 */
	private static byte[] send(HttpRequest request) throws IOException {
		for (int attempt = 1;; attempt++) {
			HttpResponse<byte[]> response = null;
			try {
				response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(request.uri().toString());
			} catch (IOException ex) {
				if (attempt == ATTEMPTS) {
					throw ex;
				}
			}
			if (response != null) {
				if (response.statusCode() < 400) {
					return response.body();
				}
				// Only server errors may go away by themselves
				if (response.statusCode() < 500 || attempt == ATTEMPTS) {
					throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
				}
			}
			try {
				Thread.sleep(1000L * attempt);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(request.uri().toString());
			}
		}
	}
}
