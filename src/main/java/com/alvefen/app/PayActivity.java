/*
 * Takes an order's subject, order number and total from intent extras and pays it with Alipay or
 * WeChat Pay. In the Alipay path, payV2 posts the URL-encoded fields to our server for a signed
 * order string, then alipay runs PayTask on a worker thread and posts the result to mHandler.
 * mHandler opens PayResultActivity with payReStat "0" or "9". In the WeChat path, wxpay chains
 * background HTTPS calls (server pre-sign, then the unified order XML) and hops to the UI thread
 * between them via runOnUiThread. mkWxPay then gets a second signature and sends a PayReq through
 * payApi. The back key and the back button both return to MainActivity with returnPageNo "1".
 */
package com.alvefen.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alvefen.app.alipay.AuthResult;
import com.alvefen.app.alipay.PayResult;
import com.alvefen.app.utilAndConst.WxPayUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.conn.util.InetAddressUtils;
import org.jdom.JDOMException;

/**
 * 支付页面
 * 输入 订单号，订单名称 和 总价，调用支付宝或微信支付
 * 支付参数的签名由我方服务端接口生成
 */
public class PayActivity extends Activity {

	/**
	 * Message.what value that marks an Alipay pay result posted from the payment thread.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Message.what value for an authorization result, handled by the second case in mHandler.
	 */
	private static final int SDK_AUTH_FLAG = 2;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
	 * newer instance is not cleared by an older one.
	 */
	public static PayActivity instance = null;
	
	/**
	 * onCreate overwrites these three fields with intent extras; they must be non-null for payV2
	 * and wxpay, which URL-encode them. total_amount must also parse as a float.
	 */
	private String subject = "";
	private String out_trade_no = "";
	private String total_amount = "";
	Map<String, String> orderInfoMap = new HashMap<String, String>();// 支付宝的订单分装的Map
	
	/**
	 * Created and registered in onCreate, so it exists before wxpay is reached from the layout.
	 */
	IWXAPI payApi;
	
	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs on the main
	 * thread and can start activities and show toasts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				// Any status other than "9000", including null, takes the failure branch with
				// payReStat "9".
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Intent intent = new Intent(PayActivity.this,PayResultActivity.class);
					intent.putExtra("payReStat", "0");
					startActivity(intent);
					PayActivity.this.finish();
				} else {// 支付失败
					Intent intent = new Intent(PayActivity.this, PayResultActivity.class);
					intent.putExtra("payReStat", "9");
					startActivity(intent);
					PayActivity.this.finish();
				}
				break;
			}
			case SDK_AUTH_FLAG: {
				@SuppressWarnings("unchecked")
				AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
				String resultStatus = authResult.getResultStatus();

				// 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
				if (TextUtils.equals(resultStatus, "9000")&& TextUtils.equals(authResult.getResultCode(), "200")) {
					Toast.makeText(PayActivity.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()),
							Toast.LENGTH_SHORT).show();
				} else {
					// 其他状态值则为授权失败
					Toast.makeText(PayActivity.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * 调用SDK支付
	 * @param v
	 */
	public void payV2(View v) {
		
		// The button stays disabled while the flow runs. It is re-enabled only when the server
		// returns no order string; otherwise mHandler finishes the activity.
		v.setClickable(false);
		try {
			// 1. 获取所需的 交易参数
			String aliSignData = 
							"subject=" + URLEncoder.encode(subject,"UTF-8") +
							"&out_trade_no=" + URLEncoder.encode(out_trade_no,"UTF-8") +
							"&total_amount=" + URLEncoder.encode(total_amount,"UTF-8");
							
			// 2. 调用 支付宝签名 接口，获得支付宝 交易参数
			new Thread(){
				public void run(){
					// A blocking HTTPS POST that runs off the main thread; a null result is
					// treated below as a failed request.
					final String orderInfo = WxPayUtil.httpsRequest("https://www.shop.example/mobile/appGetAliPaySign.htm",
							"POST", aliSignData);
					// Switches back to the UI thread because Toast and view changes must run
					// there.
					PayActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (orderInfo == null) {
								Toast.makeText(PayActivity.this, "统一下单接口异常！", Toast.LENGTH_SHORT).show();
								v.setClickable(true);
							} else {
								// alipay starts its own thread, so this UI-thread callback returns
								// at once.
								alipay(orderInfo);
							}
							System.out.println("orderInfo-====-=-=" + orderInfo);
						}
					});
				}
			}.start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * 支付宝支付业务
	 * 
	 * @param orderInfo
	 */
	public void alipay(final String orderInfo) {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(PayActivity.this);
				// payV2 blocks until the user leaves the Alipay flow, which is why this runs on a
				// separate thread.
				Map<String, String> result = alipay.payV2(orderInfo, true);//此处放入生成的交易参数
				Log.i("msp", result.toString());

				// The result map goes to mHandler so it is handled on the main thread.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 微信支付业务
	 * @param v
	 */
    public void wxpay(View v) {
    	
    	// The IP is null when neither mobile data nor Wi-Fi is connected, which the second check
    	// below reports.
    	final String ip = getIpAddress();// 订单生成的机器 IP
    	//1 检查是否安装微信客户端
    	if (!payApi.isWXAppInstalled()) {
			Toast.makeText(this, "请先安装微信客户端！", Toast.LENGTH_LONG).show();
		} else if (ip == null) {// 移动网络和 wifi 均未连接，无订单生成的机器 IP
			Toast.makeText(this, "请检查网络连接！", Toast.LENGTH_LONG).show();
		} else {
			// 2. 准备 统一下单 数据
			v.setClickable(false);// 统一下单及调我方接口获取响应参数
			
			// Converts yuan to fen. For example, "12.34" parses to about 1233.9999 as a float, and
			// Math.round gives 1234. A non-numeric total throws NumberFormatException here.
			int temp_total_amount = Math.round(Float.parseFloat(total_amount) * 100);
			String wx_total_amount = temp_total_amount+"";
			
			String nonce_str = WxPayUtil.getRandomString(32);// 32位 随机字符串
			
			//3. 统一下单接口 参数封装入map，存放应用订单信息
			final SortedMap<String, Object> parameterMap = new TreeMap<>();
			parameterMap.put("appid", WxPayUtil.APP_ID);// 公众账号ID
			parameterMap.put("body", subject);// 商品描述交易字段格式根据不同的应用场景按照以下格式： APP——需传入应用市场上的APP名字-实际商品名称，天天爱消除
											// -游戏充值。
			parameterMap.put("mch_id", WxPayUtil.MCH_ID);// 微信支付分配的商户号
			parameterMap.put("nonce_str", nonce_str);// 随机字符串
			parameterMap.put("notify_url", WxPayUtil.NOTIFY_URL);// 接收微信支付异步通知回调地址
			parameterMap.put("out_trade_no", out_trade_no);// 商户订单号
			parameterMap.put("spbill_create_ip", ip);// 订单生成的机器 IP
			parameterMap.put("total_fee", wx_total_amount);// 总金额 单位为分
			parameterMap.put("trade_type", "APP");// 交易类型 app支付为"APP"
			System.out.println("parameterMap：--"+parameterMap);
			
			// 4. 调用我方预支付签名接口获取签名，再将该数据以正确方式传送至微信统一下单接口
			try {
				// Our server signs these five URL-encoded fields. The nonce, order number, IP and
				// fen amount must match what goes into parameterMap so the signature matches the
				// XML.
				String wxPreSignData = 
									"subject=" + URLEncoder.encode(subject,"UTF-8") +
									"&nonce_str=" + URLEncoder.encode(nonce_str, "UTF-8") + 
									"&out_trade_no=" + URLEncoder.encode(out_trade_no,"UTF-8") +
									"&spbill_create_ip=" + URLEncoder.encode(ip,"UTF-8") +
									"&total_fee=" + URLEncoder.encode(wx_total_amount,"UTF-8");
				
				new Thread() {
					public void run() {
						final String wxPrepaySign = WxPayUtil.httpsRequest("https://www.shop.example/mobile/appGetWXPrepaySign.htm",
								"POST", wxPreSignData);
						
						PayActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The sign is added on the UI thread once the server replies; this
								// is the only place parameterMap changes after it is built.
								parameterMap.put("sign", wxPrepaySign);// 签名
								String requestXML = WxPayUtil.getRequestXml(parameterMap);// 将map封装过参数创建xml
								//5 调用统一下单接口
								new Thread() {
									public void run() {
										// Third network step: posts the signed XML to the WeChat
										// unified order endpoint, then hands the raw response to
										// mkWxPay on the UI thread.
										final String result = WxPayUtil.httpsRequest(
												"https://api.mch.weixin.qq.com/pay/unifiedorder", "POST",
												requestXML);// 发送post请求" 统一下单接口"
										PayActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// 6 发送本地参数 唤醒微信支付页面
												mkWxPay(result);
											}
										});
									}
								}.start();
							}
						});
					}
				}.start();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接受统一下单接口response，解析，弹起支付界面，唤醒sdk
	 * @param prePayRe
	 */
	public void mkWxPay(String prePayRe) {
		// Starts as an empty map. If parsing throws, get returns null, so returnCode is null and
		// the last branch shows its toast.
		Map<String, String> prepayMap = new HashMap<>();
		try {
			prepayMap = WxPayUtil.doXMLParse(prePayRe);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String returnCode = prepayMap.get("return_code");
		String returnMsg = prepayMap.get("return_msg");
		// Both return_code and result_code must equal "SUCCESS" before a prepay_id is used.
		if ("SUCCESS".equals(returnCode)) {// 请求统一下单成功，处理信息，通知用户
			if ("SUCCESS".equals(prepayMap.get("result_code"))) {// 返回正确
				String prepay_id = prepayMap.get("prepay_id");
				String nonceStr = WxPayUtil.getRandomString(32);// 随机字符串
				// Milliseconds divided by 1000 gives whole seconds; for example, 1234567 ms
				// becomes "1234". Passing this through Integer.valueOf keeps the same digits while
				// the value fits in an int.
				String milTime_pre = String.valueOf((new Date().getTime()) / 1000);// 时间戳，单位为秒
				String milTime = "" + Integer.valueOf(milTime_pre);

				// Our server signs the nonce, prepay id and timestamp. The PayReq below reuses
				// these same local values so that they match the signature.
				try {
					// 1 对字段 进行请求前的url编码
					String wxSignData = 
								"noncestr=" + URLEncoder.encode(nonceStr, "UTF-8") +
								"&prepayid=" + URLEncoder.encode(prepay_id, "UTF-8") + 
								"&timestamp=" + URLEncoder.encode(milTime, "UTF-8");
					
					//2 再次调用我方接口 将 编码的参数 给到我方server 获取支付签名
					new Thread() {
						public void run() {
							// Fourth network step, again run on a worker thread with the result
							// handed back to the UI thread.
							final String wxPaySign = WxPayUtil.httpsRequest("https://www.shop.example/mobile/appGetWXPaySign.htm",
									"POST", wxSignData);
							
							PayActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									//3 封装参数， 唤醒第三方app sdk
									PayReq request = new PayReq();
									request.appId = WxPayUtil.APP_ID;
									request.nonceStr = nonceStr;
									request.partnerId = WxPayUtil.MCH_ID;
									request.prepayId = prepay_id;
									// Fixed package value sent with every PayReq.
									request.packageValue = "Sign=WXPay";
									request.timeStamp = milTime;
									request.sign = wxPaySign;
									
									// Hands the signed request to the WeChat client app.
									payApi.sendReq(request);
									
								}
							});
						}
					}.start();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "请求参数不正确---" + prepayMap, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "操作异常" + returnMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 获取用户 设备的 ip地址
	 * @return
	 */
    public String getIpAddress() {
        // Mobile data is checked first, so if both networks report connected, the address comes
        // from getLocalIpAddress.
        String ip = null;
        
        ConnectivityManager conMann = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 

        NetworkInfo mobileNetworkInfo = conMann.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = conMann.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            ip = getLocalIpAddress();// 此处方法， 获取 本地ip， wifi设置下无法获取
            System.out.println("本地ip-----" + ip);
        } else if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
        	WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
        	// WifiManager gives the address as an int, which intToIp turns into dotted form.
        	int ipAddress = wifiInfo.getIpAddress();   
        	
        	ip = intToIp(ipAddress);//此方法 获取 wifi下 的ip
        	System.out.println("wifi_ip地址为------" + ip);
        }

        return ip;
    }
	
    /**
	 * 获取本地 ip地址
	 * @return
	 */
    public String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address found while walking the interfaces in
            // enumeration order. IPv6 addresses are skipped. Returns null if none is found or if a
            // SocketException occurs.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    if (!inetAddress.isLoopbackAddress()) {
                    	String ipv4=inetAddress.getHostAddress();
                    	if(InetAddressUtils.isIPv4Address(ipv4)) {
                    		return ipv4;
                    	}
                    }
                }
            }  
        } catch (SocketException ex) {
            Log.e("localip", ex.toString());
        }
        return null;
    }
    
    /**
	 * 获取 wifi下 的 用户ip地址
	 * @param ipAddress
	 * @return
	 */
    public static String intToIp(int ipAddress)  {
    	int i1,i2,i3,i4;
    	// Takes the low byte first, because the Wi-Fi address int holds the first octet in its
    	// lowest byte. For example, 0x0101A8C0 gives 192.168.1.1. The & 0xFF after each shift
    	// keeps values in 0–255 even when the int is negative.
    	i1 = ipAddress & 0xFF;
    	i2 = (ipAddress >> 8) & 0xFF;
    	i3 = (ipAddress >> 16) & 0xFF;
    	i4 = (ipAddress >> 24) & 0xFF;
        StringBuilder sb = new StringBuilder();
        sb.append(i1).append(".");
        sb.append(i2).append(".");
        sb.append(i3).append(".");
        sb.append(i4);
        return sb.toString();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);// 集成
																		// 友盟统计
		payApi = WXAPIFactory.createWXAPI(this, WxPayUtil.APP_ID, true);
		payApi.registerApp(WxPayUtil.APP_ID);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pay);
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null for a missing extra, and that null replaces the ""
			// default.
			subject = intent.getStringExtra("subject");
			out_trade_no = intent.getStringExtra("out_trade_no");//订单号
			total_amount = intent.getStringExtra("total_amount");//订单总额
			
			orderInfoMap.put("subject", subject);
			orderInfoMap.put("out_trade_no", out_trade_no);
			orderInfoMap.put("total_amount", total_amount);
			
			System.out.println(subject + "-----" + out_trade_no + "------" + total_amount);
		}
	}

	/**
	 * 单击此处 返回 订单页面
	 * @param v
	 */
	public void backOrderInMainWeb(View v) {
		Intent intent = new Intent(PayActivity.this, MainActivity.class);
		intent.putExtra("returnPageNo", "1");
		startActivity(intent);
		PayActivity.this.finish();
	}

	/**
	 * 系统返回键：返回订单页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back is consumed (returns true) after navigating, so the default back handling does not
		// run as well; every other key returns false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 拦截系统返回键
			Intent intent = new Intent(PayActivity.this, MainActivity.class);
			intent.putExtra("returnPageNo", "1");
			startActivity(intent);
			PayActivity.this.finish();
			
			result = true;
			break;
		default:
			result = false;
		}

		return result;
	};

	/**
	 * 调用sdk，用toast显示版本号信息
	 */
	public void getSDKVersion() {
		// Creating a PayTask just to read the SDK version string.
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause to be called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

}
