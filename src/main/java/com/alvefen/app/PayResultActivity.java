/*
 * Shows the result of a payment from the payReStat extra: "0" means success, any other non-empty
 * value means failure, and a missing or empty value is shown as an error. A loading dialog is
 * shown on create and closed by mdHandler 2 seconds later. The back key and the back button both
 * return to MainActivity with returnPageNo "1".
 */
package com.alvefen.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alvefen.app.utilAndConst.DialogUtils;

/**
 * 显示 支付宝支付结果
 */
public class PayResultActivity extends Activity {
	private Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_result);
		
		// The dialog is kept in a field so that both mdHandler and onDestroy can close it.
		mDialog = DialogUtils.createLoadingDialog(PayResultActivity.this, "加载中...");
		
		// What 1 is the only message mdHandler acts on; it closes the dialog after 2000 ms.
		mdHandler.sendEmptyMessageDelayed(1, 2000);
		
		TextView payRe = this.findViewById(R.id.payRT2);
		
		Intent intent = getIntent();
		if(intent != null){
			String payReStat = intent.getStringExtra("payReStat");
			// A null or empty payReStat is treated separately from the "9" failure code that
			// PayActivity sends.
			if (payReStat != null && !payReStat.isEmpty()) {
				if (payReStat.equals("0")) {
					payRe.setText("订单支付成功！");
				} else {
					payRe.setText("订单支付失败！");
				}
			} else {
				payRe.setText("订单支付异常！");
			}
		}
		
	}
	
	/*
	 * 系统返回键：返回订单页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK://拦截系统返回键
        	Intent intent = new Intent(PayResultActivity.this, MainActivity.class);
			intent.putExtra("returnPageNo", "1");
			startActivity(intent);
			PayResultActivity.this.finish();
            
        	result = true;
            break;
        default:
        	result = false;
        }
        return result;
    }
	
	/*
	 * 点击返回订单页面
	 */
	public void backOrderInMainWeb(View v){
		Intent intent = new Intent(PayResultActivity.this, MainActivity.class);
		intent.putExtra("returnPageNo", "1");
		startActivity(intent);
		PayResultActivity.this.finish();
	}
	
	/*
	 * 定时关闭 dialog
	 */
	private Handler mdHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // Closing is wrapped in try/catch so that an exception from
                    // DialogUtils.closeDialog is printed rather than thrown on the main thread.
                    try {
                    	DialogUtils.closeDialog(mDialog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }};
    };

	@Override
	protected void onDestroy() {
		// Removes any pending message before closing the dialog, so the delayed close cannot run
		// after the activity is destroyed.
		mdHandler.removeMessages(1);
		DialogUtils.closeDialog(mDialog);
		super.onDestroy();
	}
	
}
