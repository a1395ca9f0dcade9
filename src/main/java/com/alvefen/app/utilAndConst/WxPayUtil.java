/*
 * Holds the WeChat Pay app and merchant settings and the helpers the payment flow uses around the
 * unified order. These are a nonce generator, a builder that wraps sorted parameters as CDATA
 * elements under an xml root, an HTTPS client that returns the response body as UTF-8 text or
 * null, and a parser that flattens the answer's top-level elements into a map. A failed request's
 * null flows into doXMLParse as an empty map rather than an exception.
 */
package com.alvefen.app.utilAndConst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import javax.net.ssl.HttpsURLConnection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 微信支付配置及工具：https 请求、随机字符串、请求 xml 的生成与解析
 */
public class WxPayUtil {

	public static final String APP_ID = "wx5a1c0e3b9d7f2468";// 微信开放平台应用 ID
	public static final String MCH_ID = "1488211032";// 微信支付分配的商户号
	public static final String NOTIFY_URL = "https://www.shop.example/mobile/wxPayNotify.htm";// 微信支付异步通知回调地址

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 发送 https 请求，返回响应内容；失败时返回 null
	 */
	public static String httpsRequest(String requestUrl, String requestMethod, String outputStr) {
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(requestUrl).openConnection();
			conn.setRequestMethod(requestMethod);
			conn.setDoInput(true);
			// Only a non-null body turns on output and is written as UTF-8; with null the request
			// is sent with no body.
			if (outputStr != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(outputStr.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any status but 200 gives null before the body is read, so callers get the same
			// result as for a network failure.
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] bytes = new byte[4096];
				// Copies the stream in 4096-byte chunks until read reports -1, so bodies of any
				// length are kept whole before decoding.
				for (int n; (n = in.read(bytes)) != -1;) {
					buffer.write(bytes, 0, n);
				}
				return buffer.toString("UTF-8");
			}
		} catch (Exception e) {
			// Every exception, from a malformed URL to a read error, is printed and turned into
			// null, the same answer as a non-200 status.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 随机字符串（字母与数字）
	 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn from the 62 letters and digits in CHARS. A length of 0 gives
			// an empty string, and a negative length makes the StringBuilder constructor throw.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 将参数封装为微信支付接口的请求 xml
	 */
	public static String getRequestXml(SortedMap<String, Object> parameters) {
		StringBuilder sb = new StringBuilder("<xml>");
		// Entries come out in the SortedMap's key order, so the parameters appear sorted by name.
		// A null value is appended as the text null. Example: {a=1, b=x} gives
		// <xml><a><![CDATA[1]]></a><b><![CDATA[x]]></b></xml>.
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			sb.append("<").append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
					.append("]]></").append(entry.getKey()).append(">");
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * 解析微信支付接口返回的 xml；空响应返回空 map
	 */
	public static Map<String, String> doXMLParse(String strxml) throws JDOMException, IOException {
		Map<String, String> m = new HashMap<>();
		if (strxml == null || strxml.isEmpty()) {
			return m;
		}
		Document doc = new SAXBuilder().build(new StringReader(strxml));
		// Only direct children of the root are read, each by its trimmed text. Nested elements are
		// flattened into their text, and a repeated name keeps the last value. Example:
		// <xml><return_code>FAIL</return_code></xml> gives {return_code=FAIL}.
		for (Object child : doc.getRootElement().getChildren()) {
			Element e = (Element) child;
			m.put(e.getName(), e.getTextTrim());
		}
		return m;
	}
}
