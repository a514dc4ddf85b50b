/*
 * Shows a splash screen with a two-frame loading animation, then moves on to StartPage. onCreate
 * starts a background thread that posts HND_MSG_PROGRESS to mCmdHandler about every 150 ms. Each
 * progress message swaps the image between two drawables. onCreate also queues a single
 * HND_MSG_START for 3000 ms later. That message stops the thread, opens StartPage with a fade and
 * finishes the splash. Both back and onDestroy cancel the pending start message and stop the
 * thread, so leaving early does not launch StartPage. All view updates run on the main thread
 * through mCmdHandler, and the worker thread only sends messages.
 */
package com.weldebex.android.littlepigs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class Main extends Activity {

	public static final int HND_MSG_START = 0;

	private final static int HND_MSG_PROGRESS = 1;

	private ImageView m_loadingImg;

	private ProcessThread m_ProgressThread;
	
	private Handler m_clHandler = new Handler();

	private boolean loadingRes = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		m_loadingImg = (ImageView) findViewById(R.id.loadingImg);
		initProgressThread();

		startLoading();
	}

	private void startLoading() {
		// The message comes from m_clHandler, but sending it through mCmdHandler makes mCmdHandler
		// its target, so mCmdHandler's handleMessage receives it after 3000 ms.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_START, 0, 0), 3000);
	}
	
	private Handler mCmdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HND_MSG_START:
				// Clears any other queued start message, so StartPage is opened only once even if
				// startLoading ran more than once.
				mCmdHandler.removeMessages(HND_MSG_START);
				
				stopProgressThread();
				
				Intent i = new Intent(getApplicationContext(), StartPage.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;

			case HND_MSG_PROGRESS:
				// loadingRes alternates the frame on each tick: false shows img_loading01 and sets
				// true, and true shows img_loading02 and sets false, giving a two-frame cycle of
				// about 300 ms.
				if(!loadingRes) {
					m_loadingImg.setBackgroundResource(R.drawable.img_loading01);
					loadingRes = true;
				}else {
					m_loadingImg.setBackgroundResource(R.drawable.img_loading02);
					loadingRes = false;
				}
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Cancels the pending start before the default back handling finishes the activity.
		// Otherwise StartPage would still open about 3 seconds after the user left.
		mCmdHandler.removeMessages(HND_MSG_START);
        stopProgressThread();
        
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A splash destroyed early, as on rotation, leaves no pending start or thread behind.
		mCmdHandler.removeMessages(HND_MSG_START);
		stopProgressThread();
		super.onDestroy();
	}
    
    public void initProgressThread(){

        // Stops any running thread first, so only one thread ever drives the animation.
        stopProgressThread();

        m_ProgressThread = new ProcessThread();
        m_ProgressThread.start();
        
    }
    
    public void stopProgressThread(){
        if(m_ProgressThread != null){
            // The thread sees the flag only when its loop condition is next checked, so one more
            // progress message may still arrive after this call.
            m_ProgressThread.setRunFlag(false);
            m_ProgressThread = null;
        }
    }
    
    class ProcessThread extends Thread
    {
    	int i = 0;
        boolean m_bProgressRunFlag = true;

        public void setRunFlag(boolean bFlag){
            m_bProgressRunFlag = bFlag;
        }
        
        @Override
        public void run()
        {
            while(m_bProgressRunFlag)
            {
                // Each tick sleeps 150 ms while holding the application context's monitor, then
                // posts one progress message. An interrupt only cuts that sleep short.
                synchronized(getApplicationContext()) {
                    try{
                        Thread.sleep(150);
                    }
                    catch(InterruptedException e){
                    }
                    mCmdHandler.sendMessage(mCmdHandler.obtainMessage(HND_MSG_PROGRESS));
                }
            }
        }
    }
}
