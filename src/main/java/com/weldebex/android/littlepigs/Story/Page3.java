/*
 * Story page where the reader knocks three times on a number image. onClick counts m_clickCnt down
 * from 3, and setKnockImg changes the picture and sound on each knock. On the last knock it hides
 * the image, vibrates, sends an HzConvergence message and starts AnimationThread. That thread
 * posts one frame ID every 60 ms to m_aniHandler on the UI thread, then has mCmdHandler hide the
 * animation view. mCmdHandler also hides the tap hint four seconds after layout.
 */
package com.weldebex.android.littlepigs.Story;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page3 extends Fragment implements View.OnClickListener  {

	public final static int HND_MSG_HIDETEXT = 100;	
	public final static int HND_MSG_HIDEANIM = 200;	
	/**
	 * The thread sends steps 0 to 39, one every 60 ms, about 2.4 s in all. Each step is added to
	 * PROGRESS_START_RESOURCE, so the frame IDs are treated as consecutive integers.
	 */
	private static final int PROGRESS_MAX_STEP = 39;
	private static final int PROGRESS_START_STEP = 0;	
	private static final int PROGRESS_START_RESOURCE = R.drawable.success_00000;
	/**
	 * Upper bound of m_aniHandler's range check: a step whose sum passes this ID is ignored rather
	 * than shown.
	 */
	private static final int PROGRESS_END_RESOURCE = R.drawable.success_00038;
	
	private ImageView m_numImg;
	private ImageView m_bottomTxt;
	private SoundManager m_soundManager;

	private AnimationThread 	m_animationThread = null;
	private ImageView 			m_animationImg;
	
	/**
	 * Knocks still needed. onClick counts it down from 3 and stops at 0, and the retained instance
	 * keeps the count across a configuration change.
	 */
	private int					m_clickCnt	= 3;
	private Handler				m_clHandler = new Handler();
	
	/**
	 * Set by the model-name prefix check in onActivityCreated; when true, initLayout moves the
	 * number image to a fixed top margin.
	 */
	private boolean				m_bNote = false;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment.
	 * AnimationThread posts frame IDs here as msg.what instead of touching the view from its own
	 * thread.
	 */
	private Handler m_aniHandler = new Handler() {
		public void handleMessage(Message msg) {				
			if(msg.what <= PROGRESS_END_RESOURCE && msg.what >= PROGRESS_START_RESOURCE){
				//current animation image
				m_animationImg.setBackgroundResource(msg.what);
			}
		}
	};

	/**
	 * Delayed UI commands. HIDETEXT hides the tap hint and HIDEANIM hides the animation view once
	 * the last frame has been posted.
	 */
	private Handler mCmdHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {

			case HND_MSG_HIDETEXT:
			{
				mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
				m_bottomTxt.setVisibility(View.GONE);
			}
			break;
			
			case HND_MSG_HIDEANIM:
			{
				mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
				m_animationImg.setVisibility(View.GONE);				
			}
			break;
			
			}
		}
	};

	public static Page3 newInstance() {
		Page3 f = new Page3();
		return f;
	}

	@Override
	public void onDestroy() {
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page3, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retained across configuration changes, so m_soundManager survives and the null check
		// below skips loading the sounds again.
		setRetainInstance(true);

		if( C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160") ) //note
			m_bNote = true;
		
		if (m_soundManager == null) initSound();
		initLayout();
	}
	
	/**
	 * Slot 0 is played on each knock and slot 1 only on the final one; setKnockImg refers to them
	 * by these indices.
	 */
	private void initSound() {	
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page3);
		m_soundManager.addSound(1, R.raw.page2_success);
	}

	private void initLayout() {
		m_numImg = (ImageView) getActivity().findViewById(R.id.numImg);	
		if( m_bNote )
		{			
			RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_numImg.getLayoutParams();
			Params.topMargin = 500;
			m_numImg.setLayoutParams( Params );			
		}
		
		m_numImg.setOnClickListener(this);
		
		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		
		m_animationImg = (ImageView) getActivity().findViewById(R.id.aniImg);
		
		// Hides the hint after 4000 ms. The message is obtained from m_clHandler, but sending it
		// through mCmdHandler makes mCmdHandler its target.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT,0,0), 4000);
	}

	@Override
	public void onClick(View v) {
		
		// The count is decremented before setKnockImg runs, so three taps give 2, 1, then 0; taps
		// after that are ignored.
		if( v.equals(m_numImg) && m_clickCnt > 0 )
		{
			m_clickCnt--;
			
			setKnockImg( m_clickCnt );
		}
	}
	private void setKnockImg( int knock )
	{
		// Branches on the field, which holds the same value as the argument when called from
		// onClick.
		if( m_clickCnt == 3  )
		{
			m_numImg.setBackgroundResource( R.drawable.img_knock_3);
		}	
		else if( m_clickCnt == 2  )
		{
			m_soundManager.playSound(0);
			
			m_numImg.setBackgroundResource( R.drawable.img_knock_2);
		}	
		else if( m_clickCnt == 1  )
		{
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			
			m_numImg.setBackgroundResource( R.drawable.img_knock_1);
		}
		else if( m_clickCnt == 0  )
		{
			// Final knock: slot 0 again plus slot 1, the HzConvergence message, the animation and
			// a 300 ms vibration. Hiding the number image stops further taps from reaching
			// onClick.
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_soundManager.playSound(1);
			
			HzConvergence.sendToTV("oink", "interact_on");
			
			initAnimation();
			
			Vibrator mVibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			mVibe.vibrate(300);	
			
			m_numImg.setVisibility( View.GONE );
		}		
	}
	public void initAnimation(){
		// Clears an earlier thread's flag so its loop ends instead of posting frames alongside the
		// new one; the view is made visible before the first frame arrives.
		stopAnimation();
		
		//set visible
		m_animationImg.setVisibility(View.VISIBLE);
		
		m_animationThread = new AnimationThread();
		
		m_animationThread.start();
	}

	public void stopAnimation(){
		// Only clears the flag, without interrupting or joining. The thread sees it after its
		// current sleep and post.
		if (m_animationThread != null){
			m_animationThread.setRunFlag(false);
			m_animationThread = null;
		}
	}
	class AnimationThread extends Thread{
		
		int step = PROGRESS_START_STEP;
		int i = 0;
		
		boolean m_bProgressRunFlag = true;

		public void setRunFlag(boolean bFlag) {
			m_bProgressRunFlag = bFlag;
		}
		
		/**
		 * Each pass sleeps 60 ms, then posts the current frame ID. After step 39 is posted, step
		 * becomes 40 and passes PROGRESS_MAX_STEP. The thread then ends its own loop through
		 * stopAnimation and queues HIDEANIM with no delay.
		 */
		public void run() {
			while (m_bProgressRunFlag) {
				
				try{
					Thread.sleep(60);
				}catch(java.lang.InterruptedException e){}

				// send massge to main handler
				m_aniHandler.sendMessage(m_aniHandler.obtainMessage(PROGRESS_START_RESOURCE + step++ ) );

				//--- 1. Anim end
				if ( step > PROGRESS_MAX_STEP)
				{
					stopAnimation();
					
					//--- removed img
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM,0,0), 0);
				}

			}
		}
	}
	
}
