/*
 * Main menu of the app that links to the preview, character, information and tutorial screens and
 * manages a connection to a TV. It decides at startup whether to show an intro screen, using two
 * stored preferences, and tracks the connection in the shared flag C.app.TV_CONNECTED. The connect
 * button either sends a start command to the TV, opens device discovery, or reconnects to the last
 * saved address through HzConvergence. While the activity is in the foreground a broadcast
 * receiver reacts to messages from the TV, opening pop-ups, jumping to a story page or closing the
 * app; pop-up results come back through onActivityResult by request code.
 */
package com.weldebex.android.littlepigs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.Upnp.UpnpTabActivity;
import com.weldebex.android.littlepigs.Util.PreferrenceIO;
import com.weldebex.android.littlepigs.Util.SoundManager;
import com.weldebex.android.littlepigs.Util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.CertificateException;

public class StartPage extends Activity implements View.OnClickListener {
	
	private static String TAG = "StartPage";
	
	private WifiManager wifimanager;
	
	private ImageButton m_connectBtn;
	private ImageButton m_previewBtn;
	private ImageButton m_infoBtn;
	private ImageButton m_whoBtn;
	private ImageView m_connectImg;
	
	private SoundManager m_soundManager;
	
	private ProgressDialog dialog;
	
	private boolean m_bShowPopup = false;

	KeyStore trustStore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// permitAll lifts the main-thread checks for disk and network access; startStory calls
		// HzConvergence.connect directly on the UI thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
		  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		  StrictMode.setThreadPolicy(policy);
		}

		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startpage);
		

		// Until SHOW_TUTORIAL is true the intro is launched on every start, except when the
		// activity was reopened with finish_flag 1 to close itself.
		if(!PreferrenceIO.loadPreferenceBoolean(getApplicationContext(), "SHOW_TUTORIAL")){
			if(getIntent().getIntExtra("finish_flag", 0) != 1){
				Intent i=new Intent(getApplicationContext(), Interract.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}else{
			String time = PreferrenceIO.loadPreferenceString(getApplicationContext(), "TIME_TUTORIAL");
			if(time == null) {
				time = "0";
			}
			// TIME_TUTORIAL holds the epoch milliseconds of the last showing; a missing value
			// becomes 0, so the interval check below passes at once.
			long saveTime = Long.parseLong(time);
			long currTime = System.currentTimeMillis();
			// show the intro again once enough time has passed since it was last shown
			if( (currTime > (600000000L + saveTime)) && getIntent().getIntExtra("finish_flag", 0) != 1){
				PreferrenceIO.savePreferenceString(getApplicationContext(), "TIME_TUTORIAL", Long.toString(currTime));
				PreferrenceIO.savePreferenceBoolean(getApplicationContext(), "SHOW_TUTORIAL", false);
				Intent i=new Intent(getApplicationContext(), Interract.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			
		}
		
		
		
		initSound();
		initLayout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The connection flag is global, so closing the menu marks the TV as disconnected for
		// every other screen too.
		C.app.TV_CONNECTED = false;
		// onPause has already unregistered the receiver by now, and unregistering it again throws;
		// the empty catch absorbs that.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so TV messages are handled only while this
		// screen is in the foreground.
		unregisterReceiver(mReceiver);
		
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		// A relaunch carrying finish_flag 1 closes the menu; the rest of the method still runs,
		// and onPause then unregisters the receiver.
		if(getIntent().getIntExtra("finish_flag", 0) == 1){
			finish();
		}
		
		// The connected indicator is refreshed on every resume because other screens may have
		// changed the shared flag.
		if(C.app.TV_CONNECTED){
			m_connectImg.setVisibility(View.VISIBLE);
		}else{
			m_connectImg.setVisibility(View.GONE);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.weldebex.android.hzconvergence.MSG_RECIEVE");
        registerReceiver(mReceiver, intentFilter);
		
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation in a pop-up instead of closing; request code 10 is handled in
		// onActivityResult, which disconnects and finishes on RESULT_OK.
		Intent i=new Intent(getApplicationContext(),DefaultPopUp.class);
		i.putExtra("mode", "finish");
		this.startActivityForResult(i, 10);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
	
	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getApplicationContext());
		// Sound id 0 is the click sound that onClick plays for every button.
		m_soundManager.addSound(0, R.raw.button);
	}

	private void initLayout() {
		m_infoBtn=(ImageButton)findViewById(R.id.infoBtn);
		m_whoBtn=(ImageButton)findViewById(R.id.whoamiBtn);
		m_connectBtn=(ImageButton)findViewById(R.id.connectBtn);
		m_previewBtn=(ImageButton)findViewById(R.id.previewBtn);
		m_connectImg=(ImageView)findViewById(R.id.connectImg);
		
		m_infoBtn.setOnClickListener(this);
		m_whoBtn.setOnClickListener(this);
		m_connectBtn.setOnClickListener(this);
		m_previewBtn.setOnClickListener(this);
		
		// Devices whose model name starts with this prefix get their own top margins, in pixels,
		// for the who and connect buttons.
		if(C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_whoBtn.getLayoutParams();
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) m_connectBtn.getLayoutParams();
			params.topMargin=33;
			params1.topMargin=424;
			
			m_connectBtn.setLayoutParams(params1);
			
		}
			
	}

	@Override
	public void onClick(View v) {
		// The click sound plays before the button is identified, so any click on a registered
		// button makes it.
		m_soundManager.playSound(0);
		if(v.equals(m_connectBtn)){
				if(!checkWifi()){
					Util.showToast(getApplicationContext(), getString(R.string.off_wifi));
				}else{
					// Already connected: the TV is told to start the story. Otherwise the last
					// saved address decides between reconnecting and opening device discovery.
					if(C.app.TV_CONNECTED){
						HzConvergence.sendToTV("oink", "story");
					}else{
						if(!checkPreference()){
							Intent i=new Intent(getApplicationContext(), UpnpTabActivity.class);
							startActivity(i);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}else{
							startStory();
						}
					}
				}
		}else if(v.equals(m_whoBtn)){
            Intent i=new Intent(getApplicationContext(), CharacterMain.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
        }else if(v.equals(m_infoBtn)){
        	Intent i=new Intent(getApplicationContext(), Information.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
        }else if(v.equals(m_previewBtn)) {
        	Intent i=new Intent(getApplicationContext(), Preview.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context con, Intent intent) {
			// Messages arrive as a type plus a message string; either extra missing means the
			// broadcast is ignored.
			if (intent.getAction().equals("com.weldebex.android.hzconvergence.MSG_RECIEVE")) {
				String type = intent.getStringExtra("type");
				String message = intent.getStringExtra("msg");
				Log.e(TAG, "StartPage BroadcastReceiver  type  " + type);
				Log.e(TAG, "StartPage BroadcastReceiver  message  " + message);
				
				if(type == null || message == null) {
					return;
				}
				
				if(type.equals("oink")) {
					if(message.equals("popup")) {
						// The flag records that the request-0 pop-up is open so parsePage can
						// close it before opening a story page.
						m_bShowPopup = true;
						Intent i=new Intent(getApplicationContext(),DefaultPopUp.class);
						i.putExtra("mode", "resume");
						StartPage.this.startActivityForResult(i, 0);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);						
						
					} else if(message.startsWith("page")) {
						parsePage(message);
					} else if(message.equals("user2")) {
						// On "user2" the menu shows a notice and closes.
						Util.showToast(getApplicationContext(), getString(R.string.more_device));
						finish();
					} else if(message.equals("guide_on")) {
						Intent i=new Intent(getApplicationContext(), Tutorial.class);
						startActivity(i);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				} else if(type.equals("Convergence")) {
					// A terminated session shows the termination pop-up, whose result disconnects
					// and closes the menu.
					if(message.equals("Terminated")) {
						closePopup();
					}
				}
			}			
		}
	};
	
	/**
	 * Expects "page", one separator character and a 1-based number, e.g. "page 12" gives substring
	 * "12" and index 11; "page7" is ignored because it is only 5 characters long.
	 */
	private void parsePage(String page) {
		if(page == null || page.length() <= 5) {
			return;
		}
		String s = page.substring(5);
		int pageNum;
		try {
			pageNum = Integer.parseInt(s.trim()) - 1;
		} catch (NumberFormatException e) {
			Log.e(TAG, "parsePage::" + e.getMessage());
			return;
		}
		// Page 0 or negative numbers are ignored, so StoryMain only ever receives indexes of 0 or
		// more.
		if(pageNum < 0) {
			return;
		}
		if(m_bShowPopup) {
			// Closes the pop-up started with request code 0 so the story opens on top of the menu
			// rather than behind the pop-up.
			finishActivity(0);
			m_bShowPopup = false;
		}
		
		Intent i = new Intent(getApplicationContext(), StoryMain.class);
		i.putExtra("pageNum", pageNum);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private boolean checkWifi(){
		// The manager is fetched on each check and kept in the field; only whether Wi-Fi is
		// switched on is tested, not whether a network is joined.
		wifimanager  = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		Log.d(TAG, "wifi  " + wifimanager.isWifiEnabled());
		return wifimanager.isWifiEnabled();
	}

	private boolean checkPreference(){
		// True whenever any address has been stored, without checking its content.
		String ip = PreferrenceIO.loadPreferenceString(getApplicationContext(), "LAST_CONNECTIP");
		if(ip!=null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reconnects to the last saved address; a status of 200 marks success, anything else clears
	 * the flag and sends the user to device discovery to choose again.
	 */
	private void startStory() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("connectting. Please wait.");
		dialog.setCancelable(true);
		dialog.show();
		String ip = PreferrenceIO.loadPreferenceString(getApplicationContext(), "LAST_CONNECTIP");
		try {
			// If loading throws, trustStore keeps whatever it held before and that value is passed
			// to initialize.
			trustStore = getTrustStore(getApplicationContext());
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		HzConvergence.initialize(getApplicationContext(), trustStore);
		int statusCode = HzConvergence.connect(ip, C.Port, "CONVERGENCE_APP_ID");
		Log.d(TAG, "ip " + ip + "  statusCode  " + statusCode);
		
		if(statusCode == 200) {
			// The progress dialog is dismissed on both branches because connect has already
			// returned by this point.
			if(dialog != null && dialog.isShowing())  {
				dialog.dismiss();
			}
			
			m_connectImg.setVisibility(View.VISIBLE);
			Util.showToast(getApplicationContext(), getString(R.string.connect_success));
			C.app.TV_CONNECTED = true;
		} else {
			if(dialog != null && dialog.isShowing())  {
				dialog.dismiss();
			}
			m_connectImg.setVisibility(View.GONE);
			C.app.TV_CONNECTED = false;
			Intent i=new Intent(getApplicationContext(), UpnpTabActivity.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

    /**
     * Builds a BKS key store from the raw resource hzconvergence; every failure is logged, so
     * callers may receive null, when getInstance fails, or a store that was never loaded.
     */
    private KeyStore getTrustStore(Context context_) throws CertificateException {
        TrustManagerFactory trustManagerFactory ;
        KeyStore trustStore = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            trustStore = KeyStore.getInstance("BKS");

            InputStream is = getApplicationContext().getResources().openRawResource(R.raw.hzconvergence);

            if (is == null) {
                Log.d(TAG, "Error parsing: is is null");
            }

            try {
                trustStore.load(is, "KEYSTORE_PASSWORD".toCharArray() );
            } catch (java.security.cert.CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "getTrustStore::" + e.getMessage());
            }finally {
                // The resource stream is closed whether or not loading succeeded.
                if(is != null) {
                    is.close();
                }
            }

        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "NoSuchAlgorithmException" + e.getMessage());
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.d(TAG, "KeyStoreException" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "IOException" + e.getMessage());
            e.printStackTrace();
        }

        return trustStore;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the TV-triggered pop-up, 10 the back-button exit confirmation, and
		// C.app.TERMINATE the termination notice, which disconnects and closes regardless of
		// result.
		if(requestCode == 0) {
			m_bShowPopup = false;
		} else if(requestCode == 10) {
			if(resultCode == Activity.RESULT_OK) {
				HzConvergence.forceDisconnectFromTV();
				finish();
			}
		} else if(requestCode == C.app.TERMINATE) {
			HzConvergence.forceDisconnectFromTV();
			finish();
		}
		
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Shows the termination pop-up; its result is handled under C.app.TERMINATE in
	 * onActivityResult.
	 */
	private void closePopup() {
		Intent i=new Intent(getApplicationContext(),DefaultPopUp.class);
		i.putExtra("mode", "Terminated");
		this.startActivityForResult(i, C.app.TERMINATE);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}

	
}
