/*
 * Tutorial screen that closes itself and keeps the TV in step: the OK button and back both tell
 * the TV "guide_off" before leaving, and a "guide_off" message from the TV closes the screen. Its
 * receiver is registered in onCreate and removed in onDestroy, so messages are handled for the
 * whole lifetime of the activity, even while it is in the background.
 */
package com.weldebex.android.littlepigs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.Util.RecycleUtils;

/**
 * 튜토리얼 화면 클래스.
 *
 */
public class Tutorial extends Activity implements View.OnClickListener {
	private static String TAG = "Tutorial";
	private ImageButton m_okBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		
		m_okBtn=(ImageButton)findViewById(R.id.okBtn);
		m_okBtn.setOnClickListener(this);
		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldebex.android.hzconvergence.MSG_RECIEVE");
        registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(m_okBtn)){
			// The TV is told first so its guide closes together with this screen.
			HzConvergence.sendToTV("oink", "guide_off");
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the same message as OK before the default behaviour finishes the activity.
		HzConvergence.sendToTV("oink", "guide_off");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		
		// Matches the registration in onCreate; this is the only place it is undone.
		unregisterReceiver(mReceiver);
		
		super.onDestroy();
	}
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context con, Intent intent) {
            if (intent.getAction().equals("com.weldebex.android.hzconvergence.MSG_RECIEVE")) {
            	String type = intent.getStringExtra("type");
            	String message = intent.getStringExtra("msg");
				Log.e(TAG, "StartPage BroadcastReceiver  type  " + type);
				Log.e(TAG, "StartPage BroadcastReceiver  message  " + message);
				
				// Comparing the constants first avoids a NullPointerException when either extra is
				// missing.
				if("oink".equals(type)) {
					if("guide_off".equals(message)) {
						finish();
					}
				}
			}			
        }
    };	
}
