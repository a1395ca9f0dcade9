/*
 * Robolectric tests of MainActivity. They check which page its WebView loads for the returnPageNo
 * extra, that the object registered as app forwards pay's arguments to PayActivity unchanged, and
 * that with no active network it starts NoNetWorkActivity and finishes. start builds a fully
 * set-up activity with the given extra and returns its WebView's shadow, which exposes the last
 * loaded URL and the registered JavaScript interfaces.
 */
package com.alvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ShadowWebView start(String returnPageNo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("returnPageNo", returnPageNo);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return shadowOf((WebView) activity.findViewById(R.id.container));
	}

	@Test
	public void showsHomeOrOrderPage() {
		// With no extra the home page loads. Only the exact string "1" selects the order page.
		assertEquals("https://www.shop.example/mobile/index.htm", start(null).getLastLoadedUrl());
		assertEquals("https://www.shop.example/mobile/order.htm", start("1").getLastLoadedUrl());
	}

	@Test
	public void pageHandsOrderToPayPage() {
		ShadowWebView webView = start("0");
		// Fetching the interface by the name the page uses also checks the registration made in
		// onCreate; the object returned is the activity itself.
		MainActivity app = (MainActivity) webView.getJavascriptInterface("app");
		app.pay("书", "A1", "1.05");
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("书", next.getStringExtra("subject"));
		assertEquals("A1", next.getStringExtra("out_trade_no"));
		assertEquals("1.05", next.getStringExtra("total_amount"));
	}

	@Test
	public void noNetworkOpensNoNetworkPage() {
		Context context = RuntimeEnvironment.getApplication();
		// The network is cleared before the activity is built, so the check in onCreate sees no
		// active network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(NoNetWorkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
