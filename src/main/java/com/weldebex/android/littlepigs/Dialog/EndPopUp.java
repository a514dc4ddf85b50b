/*
 * Fixed yes/no popup that keeps the phone and the TV in agreement. Taps and back presses on the
 * phone send popup_yes or popup_no to the TV. The same answers broadcast from the TV finish the
 * popup with RESULT_OK or RESULT_CANCELED.
 */
package com.weldebex.android.littlepigs.Dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.RecycleUtils;

public class EndPopUp extends Activity implements View.OnClickListener {
	private static String TAG = "EndPopUp";

    private Button m_yesBtn,m_noBtn;
    /**
     * Unlike DefaultPopUp's receiver, this one ignores popup_cancel. Answers arriving from the TV
     * are not sent back to it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context con, Intent intent) {
			if(intent.getAction().equals(C.Text.MSG_RECIEVE)){
				
				String type = intent.getStringExtra(C.Text.TYPE); 
				String message = intent.getStringExtra(C.Text.MESSAGE); 
				Log.e(TAG, "StartPage BroadcastReceiver  type  "+ type);
				Log.e(TAG, "StartPage BroadcastReceiver  message  "+ message);

				if(type.equals(C.Message.oink)){
					if(message.equals("popup_yes")){
						setPopupResult(true);
					}else if(message.equals("popup_no")){
						setPopupResult(false);
					}
				}
				
			}
		}
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.endpopup);
    	initLayout();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(C.Text.MSG_RECIEVE);
		// The receiver is registered here and unregistered in onDestroy, so TV answers are handled
		// for the popup's whole lifetime.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
    protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
    	unregisterReceiver(mReceiver);
    	super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// Back counts as no: the TV receives popup_no and the caller gets RESULT_CANCELED.
		HzConvergence.sendToTV(C.Message.oink, "popup_no"); 
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

    private void initLayout(){
    	m_yesBtn = (Button) findViewById(R.id.popup_yes);
    	m_noBtn = (Button) findViewById(R.id.popup_no);
        m_yesBtn.setOnClickListener(this);
        m_noBtn.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		if(v.equals(m_yesBtn)){
			HzConvergence.sendToTV(C.Message.oink, "popup_yes"); 
			setResult(RESULT_OK);
			finish();
		}else if(v.equals(m_noBtn)){
			HzConvergence.sendToTV(C.Message.oink, "popup_no"); 
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Only the receiver calls this. It sets the result before finish so the result reaches the
	 * caller.
	 */
	private void setPopupResult(boolean b){
		if(b){
			setResult(RESULT_OK);
			finish();
		}else{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
