/*
 * Yes/no or OK popup whose text and buttons depend on the mode extra, kept in step with a TV.
 * Local yes/no choices and back presses are sent to the TV with HzConvergence.sendToTV. Matching
 * answers broadcast back from the TV close the popup with the same result. The receiver lives from
 * onCreate to onDestroy, and the caller reads RESULT_OK or RESULT_CANCELED.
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
import android.widget.TextView;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.RecycleUtils;

public class DefaultPopUp extends Activity implements View.OnClickListener {
	private static String TAG = "DefaultPopUp";

    private Button m_yesBtn,m_noBtn,m_okBtn;
    private TextView m_popupTxt;
    private String m_mode;
    /**
     * Handles answers from the TV. popup_yes and popup_no set the result and finish without
     * echoing anything back. popup_cancel finishes without setting a result, so the Activity
     * default, RESULT_CANCELED, is returned.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context con, Intent intent) {
			if(intent.getAction().equals(C.Text.MSG_RECIEVE)){
				
				String type = intent.getStringExtra(C.Text.TYPE); 
				String message = intent.getStringExtra(C.Text.MESSAGE); 
				Log.e(TAG, "StartPage BroadcastReceiver  type  "+ type);
				Log.e(TAG, "StartPage BroadcastReceiver  message  "+ message);

				// The broadcast must carry both extras, because equals is called on type and
				// message directly.
				if(type.equals(C.Message.oink)){
					if(message.equals("popup_yes")){
						setPopupResult(true);
					}else if(message.equals("popup_no")){
						setPopupResult(false);
					}else if(message.equals("popup_cancel")){
						finish();
					}
				}
			}
		}
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defaultpopup);
		// The caller must supply the mode, since initMode, onClick and onBackPressed all call
		// equals on it.
		m_mode = getIntent().getStringExtra("mode");
    	initLayout();
		initMode();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(C.Text.MSG_RECIEVE);
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
    protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
    	unregisterReceiver(mReceiver);
    	super.onDestroy();
    }
	
    private void initLayout(){
    	m_yesBtn = (Button) findViewById(R.id.popup_yes);
    	m_noBtn = (Button) findViewById(R.id.popup_no);
    	m_popupTxt = (TextView) findViewById(R.id.popupTxt);
        m_okBtn = (Button) findViewById(R.id.popup_ok);
        
        m_yesBtn.setOnClickListener(this);
        m_noBtn.setOnClickListener(this);
        m_okBtn.setOnClickListener(this);
    }
    
    /**
     * Two-button modes only relabel yes and no, while single-button modes show OK and hide both.
     * An unrecognised mode keeps the layout's own text and visibility.
     */
    private void initMode(){
    	if(m_mode.equals("resume")){
    		m_popupTxt.setText(getString(R.string.resume_page));
    		m_yesBtn.setText(getString(R.string.yes));
    		m_noBtn.setText(getString(R.string.no_start));
    	}else if(m_mode.equals("pause")){
    		m_popupTxt.setText(getString(R.string.popup_pause));
    		m_yesBtn.setText(getString(R.string.yes));
    		m_noBtn.setText(getString(R.string.cancel));
    	}else if(m_mode.equals("end")){
    		// The end mode shows no message, only the home and back choices.
    		m_popupTxt.setText("");
    		m_yesBtn.setText(getString(R.string.home));
    		m_noBtn.setText(getString(R.string.back));
    	}else if(m_mode.equals("finish")){
    		m_popupTxt.setText(getString(R.string.finish_text));
    		m_yesBtn.setText(getString(R.string.yes));
    		m_noBtn.setText(getString(R.string.no));
    	}else if(m_mode.equals(C.app.TERMINATED)){
    		m_popupTxt.setText(getString(R.string.terminate_tv));
    		m_okBtn.setVisibility(View.VISIBLE);
    		m_yesBtn.setVisibility(View.GONE);
    		m_noBtn.setVisibility(View.GONE);
    	}else if(m_mode.equals(C.app.ERROR_404)){
    		m_popupTxt.setText(getString(R.string.error_404));
    		m_okBtn.setVisibility(View.VISIBLE);
    		m_yesBtn.setVisibility(View.GONE);
    		m_noBtn.setVisibility(View.GONE);
    	}else if(m_mode.equals(C.app.ERROR_403)||m_mode.equals(C.app.ERROR_UNKNOWN)){
    		m_popupTxt.setText(getString(R.string.error_403));
    		m_okBtn.setVisibility(View.VISIBLE);
    		m_yesBtn.setVisibility(View.GONE);
    		m_noBtn.setVisibility(View.GONE);
    	}
    }

	@Override
	public void onClick(View v) {
		if(v.equals(m_yesBtn)){
			// In finish mode the choice stays local and nothing is sent to the TV.
			if(!m_mode.equals("finish")){
				HzConvergence.sendToTV(C.Message.oink, "popup_yes");
			}
			setResult(RESULT_OK);
			finish();
		}else if(v.equals(m_noBtn)){
			if(!m_mode.equals("finish")){
				HzConvergence.sendToTV(C.Message.oink, "popup_no");
			}
			setResult(RESULT_CANCELED);
			finish();
		}else if(v.equals(m_okBtn)){
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Backing out of resume sends popup_cancel to the TV yet still returns RESULT_OK. Every
		// other mode returns RESULT_CANCELED after sending popup_no, except finish, which sends
		// nothing.
		if(m_mode.equals("resume")){
			HzConvergence.sendToTV(C.Message.oink, "popup_cancel"); 
			setResult(RESULT_OK);
		}else{
			if(!m_mode.equals("finish")){
				HzConvergence.sendToTV(C.Message.oink, "popup_no");
			}
			setResult(RESULT_CANCELED);
		}
		// setResult must come first, because super.onBackPressed finishes the activity and
		// delivers the result set so far.
		super.onBackPressed();
	}
	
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
