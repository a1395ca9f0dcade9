/*
 * Robolectric tests of the no-network screen. With a network, clicking refreshNetwork restarts
 * MainActivity with returnPageNo "0" and finishes; without one, the click toasts a request to
 * check the connection and stays. A first back press toasts a prompt to press again and does not
 * finish.
 */
package com.alvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoNetWorkActivityTest {

	/**
	 * JUnit creates a new instance per test method, so each test gets its own activity. The first
	 * test relies on Robolectric's default network being active.
	 */
	private final NoNetWorkActivity activity = Robolectric.buildActivity(NoNetWorkActivity.class).setup().get();

	@Test
	public void refreshReturnsToHomePageWhenNetworkIsBack() {
		activity.findViewById(R.id.refreshNetwork).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("0", next.getStringExtra("returnPageNo"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshWithoutNetworkAsksToCheckIt() {
		// The network is cleared after setup, so only the click sees it missing, not the
		// activity's creation.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.refreshNetwork).performClick();
		assertEquals("请检查网络连接！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void firstBackPressAsksForASecond() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出示例", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
