/*
 * Robolectric tests of PayActivity, which receives an order from MainActivity and pays it with
 * Alipay or WeChat Pay. The button and the back key both return to the order page. The Alipay path
 * ends on PayResultActivity, or in a toast when the shop refuses the order. The WeChat path needs
 * an installed WeChat app and a network address, and ends by handing a signed pay request to
 * WeChat. The payment clicks finish on background threads, so waitFor pumps the main looper until
 * their result appears.
 */
package com.alvefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.alvefen.app.utilAndConst.WxPayUtil;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

	/** The WeChat app's signing certificate, as the WeChat SDK checks it. */
	private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

	/**
	 * Every order shares the trade number and amount; only the subject varies. An empty subject is
	 * what alipayOrderRefusedByShop uses to get the order refused.
	 */
	private PayActivity start(String subject) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class);
		intent.putExtra("subject", subject);
		intent.putExtra("out_trade_no", "A20261212001");
		intent.putExtra("total_amount", "1.05");
		return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the background threads' answer shows. */
	private static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		// Up to 300 rounds of idling the main looper and sleeping 100 ms, about 30 seconds in all.
		// The looper is idled before each check so callbacks posted from the background threads
		// run first; a null from the supplier means not yet.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = what.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no answer in 30 s");
	}

	private static Intent nextStartedActivity() {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through the
		// started activities one by one. Null means none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void buttonAndBackKeyReturnToOrderPage() {
		PayActivity activity = start("书");
		activity.findViewById(R.id.bcOrder).performClick();
		PayResultActivityTest.assertReturnsToOrderPage(activity);
		activity = start("书");
		// The back key must be reported as handled, or the system would also run its own back
		// handling.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		PayResultActivityTest.assertReturnsToOrderPage(activity);
	}

	@Test
	public void toastsAlipaySdkVersion() {
		start("书").getSDKVersion();
		// getSDKVersion shows the Alipay SDK's version string in a toast, so this fails when the
		// bundled SDK changes.
		assertEquals("15.8.12", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alipayPaymentEndsOnResultPage() throws InterruptedException {
		start("书").findViewById(R.id.alipaydiv).performClick();
		Intent result = waitFor(PayActivityTest::nextStartedActivity);
		assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
		// "9" is the value PayResultActivity shows as a failed payment.
		assertEquals("9", result.getStringExtra("payReStat"));// 离线时支付宝 SDK 答复 4000：未支付
	}

	@Test
	public void alipayOrderRefusedByShop() throws InterruptedException {
		start("").findViewById(R.id.alipaydiv).performClick();
		assertEquals("统一下单接口异常！", waitFor(ShadowToast::getTextOfLatestToast));
		// A refused order must stop with the toast and start no result screen.
		assertNull(nextStartedActivity());
	}

	@Test
	public void wxpayWithoutWeChatApp() {
		start("书").findViewById(R.id.wxpaydiv).performClick();
		// Without a WeChat package installed, the click toasts at once, so no waiting is needed.
		assertEquals("请先安装微信客户端！", ShadowToast.getTextOfLatestToast());
	}

	/** Pays with an installed WeChat app; returns the pay request handed to it. */
	private Bundle wxpay() throws InterruptedException {
		// Registers a package with WeChat's package name, the certificate above and the pay-entry
		// metadata, so the WeChat SDK finds what looks like an installed WeChat app.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] { new Signature(WECHAT_CERT) };
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = "com.tencent.mm";
		weChat.applicationInfo.metaData = new Bundle();
		weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

		start("书").findViewById(R.id.wxpaydiv).performClick();
		return waitFor(() -> {
			Intent next = nextStartedActivity();
			// Intents without a prepay id are skipped and consumed. The first one carrying it is
			// the pay request sent to WeChat, and its extras are the request's fields.
			return next == null || next.getStringExtra("_wxapi_payreq_prepayid") == null ? null : next.getExtras();
		});
	}

	@Test
	public void wxpaySendsSignedPayRequestToWeChat() throws InterruptedException {
		Bundle req = wxpay();
		// A prepay id beginning with wx comes from the unified order. The partner, app and package
		// fields must match WxPayUtil's settings and the fixed Sign=WXPay value.
		assertTrue(req.getString("_wxapi_payreq_prepayid").startsWith("wx"));
		assertEquals(WxPayUtil.MCH_ID, req.getString("_wxapi_payreq_partnerid"));
		assertEquals(WxPayUtil.APP_ID, req.getString("_wxapi_payreq_appid"));
		assertEquals("Sign=WXPay", req.getString("_wxapi_payreq_packagevalue"));
		assertFalse(req.getString("_wxapi_payreq_sign").isEmpty());
	}

	@Test
	public void wxpayOnWifiOnlyTablet() throws InterruptedException {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);// 无移动网络模块
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// With no mobile network but Wi-Fi connected, an address is still found and the pay
		// request reaches WeChat.
		assertTrue(wxpay().getString("_wxapi_payreq_prepayid").startsWith("wx"));
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);// wifi 也未连接：无 ip
		start("书").findViewById(R.id.wxpaydiv).performClick();
		assertEquals("请检查网络连接！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unifiedOrderFailuresAreToasted() {
		PayActivity activity = start("书");
		// mkWxPay takes the unified order's raw xml answer directly. A return_code of FAIL is
		// toasted with its return_msg appended.
		activity.mkWxPay("<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>");
		assertEquals("操作异常签名错误", ShadowToast.getTextOfLatestToast());
		// doXMLParse turns a null answer into an empty map, so the missing return_msg is appended
		// as the text null.
		activity.mkWxPay(null);
		assertEquals("操作异常null", ShadowToast.getTextOfLatestToast());
		// return_code SUCCESS with result_code FAIL takes the other branch, whose toast starts
		// with a fixed prefix.
		activity.mkWxPay("<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code></xml>");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请求参数不正确---"));
	}
}
