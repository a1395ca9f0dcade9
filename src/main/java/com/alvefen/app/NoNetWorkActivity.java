/*
 * Shows a screen for when there is no network connection. Its refresh button checks for an active
 * network: if one exists it opens MainActivity with returnPageNo "0" and closes itself, and
 * otherwise it shows a toast. The back key uses a two-press exit tracked by a static flag that a
 * timer clears after 2 seconds.
 */
package com.alvefen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 无网络时显示本页面
 */
public class NoNetWorkActivity extends Activity {
	
	/**
	 * Static, so it is shared by every instance. The first back press sets it to true and the
	 * timer in exitByDoubleClick resets it to false 2000 ms later.
	 */
	private static Boolean isExit = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_network);
	}

	/*
	 * 刷新网络状态，有网络时返回主页面
	 */
	public void refreshNetwork(View view){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network is up, so a null here routes
        // to the toast branch.
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if(cm != null && netinfo != null){
        	Intent intent = new Intent(NoNetWorkActivity.this, MainActivity.class);
            intent.putExtra("returnPageNo","0");
            startActivity(intent);
            NoNetWorkActivity.this.finish();
        }else{
        	Toast.makeText(NoNetWorkActivity.this,"请检查网络连接！", Toast.LENGTH_SHORT).show();
        }
	}

	/*
	 * 双击返回键退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByDoubleClick();
		}
		return false;
	}
	
	/**
	 * 双击退出函数
	 */
	private void exitByDoubleClick() {
		Timer tExit = null;
		// A second back press inside the 2-second window takes the else branch and exits; a later
		// press starts a new window.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(NoNetWorkActivity.this, "再按一次退出示例", Toast.LENGTH_SHORT).show();
			// Each first press creates its own Timer whose single task only clears the flag.
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后取消退出状态

		} else {
			finish();
			// After finish, System.exit(0) ends the whole app process, not just this screen.
			System.exit(0);
		}
	}
	
}
