/*
 * Reads an Alipay authorization result map. resultStatus is kept as is, and the result string is
 * split at each & to pick out the result_code and auth_code values. A null map or a missing result
 * leaves the remaining fields null, and a key seen twice keeps its last value.
 */
package com.alvefen.app.alipay;

import java.util.Map;

/**
 * 支付宝授权结果：result 为 "k=v&k=v" 格式的字符串
 */
public class AuthResult {
	private String resultStatus;
	private String resultCode;
	private String authCode;

	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		String result = rawResult.get("result");
		if (result == null) {
			return;
		}
		for (String value : result.split("&")) {
			if (value.startsWith("result_code=")) {
				resultCode = getValue("result_code=", value, removeBrackets);
			} else if (value.startsWith("auth_code=")) {
				authCode = getValue("auth_code=", value, removeBrackets);
			}
		}
	}

	private String getValue(String header, String data, boolean removeBrackets) {
		String value = data.substring(header.length());
		// Example: "A1" in quotes with removeBrackets set gives A1. The length check covers a lone
		// quote, which both starts and ends with a quote; without it, substring(1, 0) would throw.
		if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}
}
