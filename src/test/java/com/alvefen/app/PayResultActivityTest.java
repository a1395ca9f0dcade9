/*
 * Robolectric tests of PayResultActivity. They cover the text it shows for each payReStat value,
 * the loading dialog it opens on start and closes after two seconds of main-looper time, and its
 * button and back key. Both of those reopen MainActivity on the order page and finish.
 * assertReturnsToOrderPage is shared with PayActivityTest, since both screens go back the same
 * way.
 */
package com.alvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayResultActivityTest {

	private PayResultActivity start(String payReStat) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayResultActivity.class);
		intent.putExtra("payReStat", payReStat);
		return Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
	}

	private String text(PayResultActivity activity) {
		return ((TextView) activity.findViewById(R.id.payRT2)).getText().toString();
	}

	@Test
	public void showsResultFromPayReStat() {
		assertEquals("订单支付成功！", text(start("0")));
		assertEquals("订单支付失败！", text(start("9")));
		// "0" shows success and "9" failure; a missing extra falls to the error text.
		assertEquals("订单支付异常！", text(start(null)));
	}

	@Test
	public void loadingDialogClosesAfterTwoSeconds() {
		start("0");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("加载中...", ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
		// idleFor advances the paused main looper's clock by two seconds and runs whatever became
		// due, so the delayed dismiss fires without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void buttonAndBackKeyReturnToOrderPage() {
		PayResultActivity activity = start("0");
		activity.findViewById(R.id.bcOrder).performClick();
		assertReturnsToOrderPage(activity);
		activity = start("0");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertReturnsToOrderPage(activity);
	}

	static void assertReturnsToOrderPage(android.app.Activity activity) {
		// The intent is taken off Robolectric's list of started activities, so after each click
		// this checks that click's intent only.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("returnPageNo"));
		// Finishing matters, so that the payment screens do not stay on the back stack under the
		// reopened order page.
		assertTrue(activity.isFinishing());
	}
}
