/*
 * Knock page: the number image counts taps down from three, swapping its knock picture and
 * replaying a clip. On the last tap it hides itself, plays a success clip, sends an
 * oink/interact_on event to the TV, vibrates for 300 ms and runs a 40-frame animation.
 * AnimationThread paces frames every 60 ms off the UI thread and hands resource ids to
 * m_aniHandler, which draws them. mCmdHandler hides the tap hint after 4 s and the animation when
 * it ends. On models whose name starts with SHV-E160 the number image is moved to fixed margins.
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

public class Page10  extends Fragment implements View.OnClickListener {
	
	public static final int HND_MSG_HIDETEXT  	= 100; 
	public static final int HND_MSG_HIDEANIM  	= 200; 
	
	private static final int 	   PROGRESS_START_STEP			= 0;
	private static final int 	   PROGRESS_MAX_STEP			= 39;
	private static final int 	   PROGRESS_START_RESOURCE		= R.drawable.success_00000;
	private static final int 	   PROGRESS_END_RESOURCE		= R.drawable.success_00038;	
	
	
	
	private SoundManager 				m_soundManager;
	
	private ImageView 					m_numImg;
	private ImageView					m_bottomTxt;
	private ImageView					m_animationImg;
	
	private boolean						m_bNote = false;
	
	/**
	 * Taps remaining before the reward; onClick decrements it and nothing shown here resets it.
	 */
	private int 						m_clickCnt=3;
	
	private Handler 					m_clHandler = new Handler();		
	
	
	public static Page10 newInstance() {
		Page10 f = new Page10();

		return f;
	}	
	//////////////////////////////////////////////////
	// Common methods
	//////////////////////////////////////////////////		
	
	@Override
	public void onDestroy() {
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page10, null);
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setRetainInstance(true);
        
        
        if(C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")){
			m_bNote =true;
		}        
        
        if (m_soundManager == null) initSound();
        initLayout();
	}	
	
	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page3);
		m_soundManager.addSound(1, R.raw.page2_success);
	}
	
	private void initLayout() {
		m_numImg = (ImageView) getActivity().findViewById(R.id.numImg);
		if(m_bNote){
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_numImg.getLayoutParams() ;
			// Fixed pixel offsets replace the layout's margins only on that model.
			Params.leftMargin = 430; 
			Params.topMargin = 500;
			m_numImg.setLayoutParams(Params);
		}
		m_numImg.setOnClickListener(this);
		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		m_animationImg = (ImageView) getActivity().findViewById(R.id.aniImg);
		// The message comes from m_clHandler, but sendMessageDelayed on mCmdHandler makes
		// mCmdHandler its target, so HND_MSG_HIDETEXT lands in mCmdHandler's switch.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}
	
	//////////////////////////////////////////////////
	// OnClick  methods
	//////////////////////////////////////////////////			
	public void onClick(View v) {
		if(v.equals(m_numImg)){
			if(m_clickCnt>0){
				m_clickCnt--;
				setKnockImg(m_clickCnt);
			}
		}
	}
	
	private void setKnockImg(int knock){
		// Branches on the field, not on the knock argument, though onClick passes the same value.
		// The 3 case is not reached from onClick: the count is decremented before the call, so
		// taps give 2, 1, then 0.
		if(m_clickCnt==3){
			m_numImg.setBackgroundResource(R.drawable.img_knock_3);
		}else if(m_clickCnt==2){
			m_soundManager.playSound(0);
			m_numImg.setBackgroundResource(R.drawable.img_knock_2);
		}else if(m_clickCnt==1){
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_numImg.setBackgroundResource(R.drawable.img_knock_1);
			
		}else if(m_clickCnt==0){
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_soundManager.playSound(1);
			m_numImg.setVisibility(View.GONE);
			HzConvergence.sendToTV("oink", "interact_on");
			initAnimation();
			Vibrator vibrator = (Vibrator)(getActivity().getSystemService(Context.VIBRATOR_SERVICE));
			vibrator.vibrate(300);
		}
	}
	
	private AnimationThread 			m_animationThread;
	
	public void initAnimation() {

		// Signals any earlier thread to stop before a new one starts.
		stopAnimation();

		m_animationImg.setVisibility(View.VISIBLE);
		m_animationThread = new AnimationThread();
		m_animationThread.start();
	}

	public void stopAnimation() {
		if (m_animationThread != null) {
			m_animationThread.setRunFlag(false);
			m_animationThread = null;
		}
	}

	class AnimationThread extends Thread {
		/**
		 * Frame index added to PROGRESS_START_RESOURCE, which relies on the success_ drawables
		 * having consecutive resource ids.
		 */
		int step = PROGRESS_START_STEP;
		int i = 0;

		boolean m_bProgressRunFlag = true;

		public void setRunFlag(boolean bFlag) {
			m_bProgressRunFlag = bFlag;
		}

		@Override
		public void run() {
			// stopAnimation clears this flag; the loop sees it at the top of the next pass.
			while (m_bProgressRunFlag) {
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
				}

				// Posts the id and then increments: frames for step 0 to 39 are sent, one per 60
				// ms, about 2.4 s in all.
				m_aniHandler.sendMessage(m_aniHandler
						.obtainMessage(PROGRESS_START_RESOURCE + step++));
				// After step 39 is sent, step is 40, so the thread clears its own flag through
				// stopAnimation and schedules HND_MSG_HIDEANIM with no delay on the UI thread.
				if (step > PROGRESS_MAX_STEP) {
					stopAnimation();
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(
							HND_MSG_HIDEANIM, 0, 0), 0);
				}
			}
		}
	}
	
	private Handler m_aniHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ids outside the success_00000 to success_00038 range are ignored rather than set as
			// a background.
			if (msg.what >= PROGRESS_START_RESOURCE
					&& msg.what <= PROGRESS_END_RESOURCE) {
				m_animationImg.setBackgroundResource(msg.what);
			}
		}
	};		
	
	private Handler mCmdHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case HND_MSG_HIDETEXT: 	
	        	// Drops any duplicate of the same message still queued.
	        	mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
	        	m_bottomTxt.setVisibility(View.GONE);
	            break;
	            
	        case HND_MSG_HIDEANIM: 	
	        	mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
	        	m_animationImg.setVisibility(View.GONE);
	            break;
	        default:
	            break;
	        }
	    }
	};	

}
