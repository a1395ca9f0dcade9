/*
 * Shows the shop's mobile site in a WebView and passes orders from its pages on to the payment
 * screen. onCreate first needs an active network; without one it opens NoNetWorkActivity and
 * finishes. Otherwise it loads the order page when the returnPageNo extra is exactly "1", and the
 * home page for any other value or none. Pages call pay through the object named app, which copies
 * the three order strings into extras of an Intent for PayActivity.
 */
package com.alvefen.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 主页面：WebView 显示商城手机页面，页面通过 JS 接口 app.pay(...) 把订单交给支付页面
 */
public class MainActivity extends Activity {

	private static final String MOBILE_URL = "https://www.shop.example/mobile/";

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() == null) {// 无网络时显示无网络页面
			startActivity(new Intent(MainActivity.this, NoNetWorkActivity.class));
			MainActivity.this.finish();
			// Returning here stops setContentView and the WebView setup from running on an
			// activity that is already finishing.
			return;
		}
		setContentView(R.layout.activity_main);
		WebView webView = findViewById(R.id.container);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());// 链接在本 WebView 内打开
		webView.addJavascriptInterface(this, "app");
		// returnPageNo 为 "1" 时返回订单页面，否则显示首页
		String page = "1".equals(getIntent().getStringExtra("returnPageNo")) ? "order.htm" : "index.htm";
		webView.loadUrl(MOBILE_URL + page);
	}

	/**
	 * 页面调用：打开支付页面
	 */
	@JavascriptInterface
	public void pay(String subject, String out_trade_no, String total_amount) {
		Intent intent = new Intent(MainActivity.this, PayActivity.class);
		intent.putExtra("subject", subject);
		intent.putExtra("out_trade_no", out_trade_no);
		intent.putExtra("total_amount", total_amount);
		startActivity(intent);
	}
}
