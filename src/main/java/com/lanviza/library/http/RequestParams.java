package com.lanviza.library.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fields and file parts of one request. Null values are skipped.
 */
public class RequestParams {

	/**
	 * LinkedHashMap keeps the put order in the sent form; a repeated key replaces the value but
	 * keeps its first position.
	 */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	/**
	 * A list, so several file parts may share one name.
	 */
	private final List<FilePart> files = new ArrayList<FilePart>();

	public RequestParams() {
	}

	/**
	 * Copies the entries of the map; null values are skipped.
	 */
	public RequestParams(Map<String, String> source) {
		if (source != null) {
			for (Map.Entry<String, String> entry : source.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void put(String key, String value) {
		// A null key or value is ignored, so put never removes a field.
		if (key != null && value != null) {
			fields.put(key, value);
		}
	}

	/**
	 * Adds a file part named key, with key as file name and type application/octet-stream.
	 */
	public void putStream(String key, InputStream in) {
		putFile(key, in, key, "application/octet-stream");
	}

	public void putFile(String key, InputStream in, String fileName, String contentType) {
		// Without a key or stream nothing is added; a missing file name or type gets a default.
		if (key != null && in != null) {
			files.add(new FilePart(key, in, fileName != null ? fileName : key,
					contentType != null ? contentType : "application/octet-stream"));
		}
	}

	Map<String, String> getFields() {
		return fields;
	}

	List<FilePart> getFiles() {
		return files;
	}

	boolean hasFiles() {
		return !files.isEmpty();
	}

	/**
	 * Returns the fields urlencoded and joined with '&amp;'.
	 */
	String toUrlEncoded() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				sb.append('=');
				// URLEncoder turns spaces into '+': key "a b" with value "x&y" gives "a+b=x%26y".
				sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return sb.toString();
	}

	/**
	 * For logs: the fields as k=v&amp;..., file parts by name.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Values are not encoded here, so this string is not a usable request body.
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		for (FilePart file : files) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(file.name).append("=FILE");
		}
		return sb.toString();
	}

	/**
	 * One file part of a multipart request.
	 */
	static class FilePart {
		final String name;
		final InputStream in;
		final String fileName;
		final String contentType;

		FilePart(String name, InputStream in, String fileName, String contentType) {
			this.name = name;
			this.in = in;
			this.fileName = fileName;
			this.contentType = contentType;
		}
	}
}
