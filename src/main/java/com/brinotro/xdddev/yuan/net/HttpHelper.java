/*
 * Sends GET, POST and DELETE requests over HttpURLConnection and wraps each reply as an Apache
 * HttpResponse. Every request passes through open, which refuses to start once aborted and records
 * the connection so abort can disconnect it from another thread. POST bodies are assembled as a
 * list of byte arrays and Files, then streamed by write with progress callbacks. The abort flag
 * and contentLength live on the instance and are shared by all its requests.
 */
package com.brinotro.xdddev.yuan.net;

import android.util.Base64;

import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AbstractProtocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * 用 HttpURLConnection 发请求，凭据 "userid:token" 以 Basic 认证头发送。参数为 String、数字、Boolean、List（同名参数重复）或 File；
 * 有 File 时以 multipart/form-data 上传，否则表单编码。abort() 可从别的线程中断请求。
 */
public class HttpHelper {

	/**
	 * Milliseconds: 15 s to connect and 60 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/** 上次 GET 应答的长度，未知时为 -1 */
	public long contentLength;

	/**
	 * volatile because abort reads and writes these from a thread other than the sending one.
	 */
	private volatile HttpURLConnection connection;
	private volatile boolean aborted;

	public HttpResponse sendPost(String url, Map<String, String> headers, Map<String, Object> params,
			AbstractProtocol.ProgressListener listener, String auth) throws Exception {
		HttpURLConnection conn = open(url, "POST", headers, auth);
		List<Object> body = new ArrayList<Object>();
		boolean multipart = hasFile(params);
		if (multipart) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + AbstractProtocol.BOUNDARY);
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getValue() instanceof File) {
					File f = (File) e.getValue();
					// Header bytes go first, then the File itself so that write streams it from
					// disk instead of loading it, then the closing CRLF.
					body.add(bytes(AbstractProtocol.MP_BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
							+ e.getKey() + "\"; filename=\"" + f.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
					body.add(f);
					body.add(bytes("\r\n"));
				} else {
					// Non-file values become one text part each; a List gives one part per item
					// under the same name.
					for (String v : values(e.getValue())) {
						body.add(bytes(AbstractProtocol.MP_BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
								+ e.getKey() + "\"\r\n\r\n" + v + "\r\n"));
					}
				}
			}
			body.add(bytes(AbstractProtocol.END_MP_BOUNDARY + "\r\n"));
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// E.g. {a=1, b=[x,y]} encodes as a=1&b=x&b=y, in map iteration order.
			body.add(bytes(encode(params)));
		}
		write(conn, body, listener, multipart);
		return response(conn);
	}

	public HttpResponse sendGet(String url, Map<String, String> headers, boolean needAuth, String auth,
			boolean resumable, Map<String, Object> params) throws Exception {
		HttpURLConnection conn = open(withQuery(url, params), "GET", headers, needAuth ? auth : null);
		// contentLength is read after the response, so it reflects the reply headers; it is -1
		// when the server sends no length.
		HttpResponse resp = response(conn);
		contentLength = conn.getContentLengthLong();
		return resp;
	}

	public HttpResponse sendDelete(String url, Map<String, Object> params, String auth) throws Exception {
		return response(open(withQuery(url, params), "DELETE", null, auth));
	}

	/** 中断进行中的请求，之后的请求也不再发出 */
	public void abort() {
		// Set before disconnecting, so a request starting now fails in open; the flag is never
		// reset.
		aborted = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public boolean isAborted() {
		return aborted;
	}

	/** 处理应答时的异常转为错误码：取消 50000，网络 10001，其余 30000 */
	public static XddException classifyException(boolean aborted, Exception e) {
		// Order matters: an IOException thrown after abort maps to 50000 rather than 10001,
		// because aborted is checked first.
		if (e instanceof XddException) {
			return (XddException) e;
		}
		if (aborted) {
			return new XddException(50000, e);
		}
		if (e instanceof IOException) {
			return new XddException(10001, e);
		}
		return new XddException(30000, e);
	}

	private HttpURLConnection open(String url, String method, Map<String, String> headers, String auth)
			throws IOException {
		// Checked before opening, so no new connection is made after abort; code 50000 marks
		// cancellation.
		if (aborted) {
			throw new XddException(50000);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Stored before any I/O, so abort can disconnect even while connecting.
		connection = conn;
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		// Basic auth with the UTF-8 bytes of auth in Base64; NO_WRAP keeps the header on one line.
		if (auth != null) {
			// 与 AccountDao.getAuthHeader() 相同的格式
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(bytes(auth), Base64.NO_WRAP));
		}
		return conn;
	}

	/** streaming：上传文件时不在内存里缓存请求体 */
	private static void write(HttpURLConnection conn, List<Object> body, AbstractProtocol.ProgressListener listener,
			boolean streaming) throws IOException {
		long total = 0;
		for (Object part : body) {
			// The total must match the bytes actually sent, because fixed-length mode rejects any
			// other count.
			total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
		}
		conn.setDoOutput(true);
		if (streaming) {
			// Without this, HttpURLConnection buffers the whole body in memory before sending it.
			conn.setFixedLengthStreamingMode(total);
		}
		OutputStream out = conn.getOutputStream();
		try {
			long written = 0;
			int percent = -1;
			byte[] buf = new byte[8192];
			for (Object part : body) {
				InputStream in = part instanceof File ? new FileInputStream((File) part)
						: new ByteArrayInputStream((byte[]) part);
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						written += n;
						// Fires only when the integer percent changes, e.g. 20000 bytes sent as
						// 8192, 8192 and 3616 report 40, 81 and 100.
						if (listener != null && written * 100 / total != percent) {
							percent = (int) (written * 100 / total);
							listener.onProgressChanged(percent);
						}
					}
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
	}

	private static HttpResponse response(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		// For status 400 and above the body is read from the error stream; if there is none an
		// empty stream is used, so callers always get content.
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		BasicHttpResponse resp = new BasicHttpResponse(
				new BasicStatusLine(HttpVersion.HTTP_1_1, status, conn.getResponseMessage()));
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(in != null ? in : new ByteArrayInputStream(new byte[0]));
		entity.setContentLength(conn.getContentLengthLong());
		entity.setContentType(conn.getContentType());
		resp.setEntity(entity);
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			// The null key holds the status line, which the BasicStatusLine already carries.
			if (h.getKey() != null) {
				for (String v : h.getValue()) {
					resp.addHeader(h.getKey(), v);
				}
			}
		}
		return resp;
	}

	private static boolean hasFile(Map<String, Object> params) {
		for (Object v : params.values()) {
			if (v instanceof File) {
				return true;
			}
		}
		return false;
	}

	/** null 不发送；List 的每项各发一次 */
	private static List<String> values(Object value) {
		List<String> list = new ArrayList<String>();
		if (value instanceof List) {
			// String.valueOf turns a null item into the text "null", so it is still sent.
			for (Object o : (List<?>) value) {
				list.add(String.valueOf(o));
			}
		} else if (value != null) {
			list.add(String.valueOf(value));
		}
		return list;
	}

	private static String encode(Map<String, Object> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				for (String v : values(e.getValue())) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					// Keys and values are both URL-encoded as UTF-8; a null value adds nothing,
					// not even the key.
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
				}
			}
		}
		return sb.toString();
	}

	private static String withQuery(String url, Map<String, Object> params) throws IOException {
		String query = encode(params);
		if (query.length() == 0) {
			return url;
		}
		// E.g. /a?x=1 with {y=2} becomes /a?x=1&y=2; an empty query leaves the URL unchanged.
		return url + (url.indexOf('?') < 0 ? '?' : '&') + query;
	}

	private static byte[] bytes(String s) throws IOException {
		return s.getBytes("UTF-8");
	}
}
