/*
 * Shows a story page on which the reader taps five pictures, each once, and a success animation
 * plays after the last one. Each tap plays the page sound, marks its picture selected and sets one
 * of five flags, which outlive view recreation because the fragment is retained. When the fifth
 * flag is set, a background thread steps through frame drawables every 60 ms and posts each
 * resource id to a UI handler that draws it. A second handler hides the tap hint four seconds
 * after layout and hides the animation view once the frames end.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page15 extends Fragment implements View.OnClickListener{
	
	private SoundManager m_soundManager;
			
	private ImageButton m_appleBtn;
	private ImageButton m_pigBtn;
	private ImageButton m_wolfBtn;
	private ImageButton m_treeBtn;
	private ImageButton m_basketBtn;
	
	private ImageView m_bottomTxt;
	private ImageView m_animationImg;
	
	/**
	 * Set only for device models whose name starts with the prefix checked in onActivityCreated;
	 * it moves the tree button to fixed margins.
	 */
	private boolean m_bNote = false;
	
	/**
	 * Flag numbers per picture: apple 1, basket 2, pig 3, wolf 4, tree 5; the success step needs
	 * all five.
	 */
	private boolean m_bInteraction1 = false;
	private boolean m_bInteraction2 = false;
	private boolean m_bInteraction3 = false;
	private boolean m_bInteraction4 = false;
	private boolean m_bInteraction5 = false;
	
	/**
	 * The thread posts steps 0 through 39, but only ids up to PROGRESS_END_RESOURCE are drawn, so
	 * the frame ids are taken to run consecutively from PROGRESS_START_RESOURCE.
	 */
	private static final int PROGRESS_MAX_STEP = 39;
	private static final int PROGRESS_START_STEP = 0;
	private static final int PROGRESS_START_RESOURCE =  R.drawable.success_00000;
	private static final int PROGRESS_END_RESOURCE =  R.drawable.success_00038;
	
	
	private AnimationThread m_animationThread;
	
	public static final int HND_MSG_HIDETEXT  = 100;
	public static final int HND_MSG_HIDEANIM  = 200;
	
	/**
	 * Used only to obtain Message objects; sending them through mCmdHandler makes mCmdHandler
	 * their target.
	 */
	private Handler m_clHandler = new Handler();
	
	public static Page15 newInstance() {
		Page15 fragment = new Page15();		       
        return fragment;
    }

	@Override
	public void onDestroy() {
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page15, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the sound manager and the tap flags across activity
		// recreation, so only the views are looked up again.
		setRetainInstance(true);
		if(C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")) m_bNote = true;
		// The null check stops a retained fragment from loading the sound a second time.
		if (m_soundManager == null) initSound();
		initLayout();
	}
	
	private void initSound(){
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page15);
	}
	
	private void initLayout(){
		
		m_appleBtn = (ImageButton)getActivity().findViewById(R.id.appleBtn);				
		m_pigBtn = (ImageButton)getActivity().findViewById(R.id.pigBtn);
		m_wolfBtn = (ImageButton)getActivity().findViewById(R.id.wolfBtn);
		m_treeBtn = (ImageButton)getActivity().findViewById(R.id.treeBtn);
		m_basketBtn = (ImageButton)getActivity().findViewById(R.id.basketBtn);
		// The params object is changed in place, so the new margins take effect when the layout is
		// next measured.
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_treeBtn.getLayoutParams();
		if(m_bNote){
			Params.topMargin = 480;
			Params.leftMargin = 880;
		}
		
		// The retained flags keep a button that was already tapped from counting again.
		m_appleBtn.setOnClickListener(m_bInteraction1 ? null : this);
		// Flags are not in listener order here: pig is 3, wolf 4, tree 5 and basket 2.
		m_pigBtn.setOnClickListener(m_bInteraction3 ? null : this);
		m_wolfBtn.setOnClickListener(m_bInteraction4 ? null : this);
		m_treeBtn.setOnClickListener(m_bInteraction5 ? null : this);
		m_basketBtn.setOnClickListener(m_bInteraction2 ? null : this);
		
		m_bottomTxt = (ImageView)getActivity().findViewById(R.id.tapTxt);
		m_animationImg = (ImageView)getActivity().findViewById(R.id.aniImg);
		
		// Schedules the hint to hide after 4000 ms; the same delay runs again after each
		// recreation.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}	

	@Override
	public void onClick(View v) {
		if(v.equals(m_appleBtn)){
			// Stopping before playing restarts the clip from its start when taps follow each other
			// quickly.
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_bInteraction1 = true;
			m_appleBtn.setSelected(true);
			// Detaching the listener means a picture counts only once, so the success block below
			// runs on exactly the tap that sets the last flag.
			m_appleBtn.setOnClickListener(null);
			// For example, after apple, basket, pig and wolf, tapping the tree sets flag 5, and
			// only then does this branch start the animation, send the pair of strings through
			// HzConvergence.sendToTV and vibrate for 300 ms.
			if(m_bInteraction1&&m_bInteraction2&&m_bInteraction3&&m_bInteraction4&&m_bInteraction5){
				initAnimation();
				HzConvergence.sendToTV("oink", "interact_on");
				Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
				vibe.vibrate(300);
			}
		}
		else if(v.equals(m_basketBtn)){
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_bInteraction2 = true;
			m_basketBtn.setSelected(true);
			m_basketBtn.setOnClickListener(null);			
			if(m_bInteraction1&&m_bInteraction2&&m_bInteraction3&&m_bInteraction4&&m_bInteraction5){
				initAnimation();
				HzConvergence.sendToTV("oink", "interact_on");
				Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
				vibe.vibrate(300);
			}
		}
		else if(v.equals(m_pigBtn)){
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_bInteraction3 = true;	
			m_pigBtn.setSelected(true);
			m_pigBtn.setOnClickListener(null);
			if(m_bInteraction1&&m_bInteraction2&&m_bInteraction3&&m_bInteraction4&&m_bInteraction5){
				initAnimation();
				HzConvergence.sendToTV("oink", "interact_on");
				Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
				vibe.vibrate(300);
			}
		}
		else if(v.equals(m_wolfBtn)){
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_bInteraction4 = true;	
			m_wolfBtn.setSelected(true);
			m_wolfBtn.setOnClickListener(null);
			if(m_bInteraction1&&m_bInteraction2&&m_bInteraction3&&m_bInteraction4&&m_bInteraction5){
				initAnimation();
				HzConvergence.sendToTV("oink", "interact_on");
				Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
				vibe.vibrate(300);
			}
		}
		else if(v.equals(m_treeBtn)){
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_bInteraction5 = true;
			m_treeBtn.setSelected(true);
			m_treeBtn.setOnClickListener(null);
			if(m_bInteraction1&&m_bInteraction2&&m_bInteraction3&&m_bInteraction4&&m_bInteraction5){
				initAnimation();
				HzConvergence.sendToTV("oink", "interact_on");
				Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
				vibe.vibrate(300);
			}
		}
	
	}	
	
	/**
	 * Any running thread is told to stop first, so a second start never leaves two threads posting
	 * frames.
	 */
	public void initAnimation(){
		stopAnimation();
		m_animationImg.setVisibility(View.VISIBLE);
		m_animationThread = new AnimationThread();
		m_animationThread.start();
	}
	
	/**
	 * Only clears the run flag; the thread leaves its loop after its current pass.
	 */
	public void stopAnimation(){
		if(m_animationThread != null) 
		{
			m_animationThread.setRunFlag(false);
			m_animationThread = null;
		}
	}
	
	class AnimationThread extends Thread {
	
		int step = PROGRESS_START_STEP;
		int i = 0;

		boolean m_bProgressRunFlag = true;			

		public void setRunFlag(boolean bFlag) {
			m_bProgressRunFlag = bFlag;
		}

		/**
		 * Trace: step starts at 0; each pass sleeps 60 ms and posts START plus step, then
		 * increments it. After START plus 39 is posted, step is 40, which exceeds 39, so the loop
		 * ends: 40 posts, 39 drawn frames, about 2.4 seconds.
		 */
		public void run() {
			while (m_bProgressRunFlag) {
				try {
					// An interrupt only shortens the wait; the loop goes on.
					sleep(60);
				} catch (InterruptedException e) {
				}
				m_aniHandler.sendMessage(m_aniHandler.obtainMessage(PROGRESS_START_RESOURCE + step++ ));

				// This is checked after the post, so the last posted id falls outside the range
				// the drawing handler accepts.
				if(step > PROGRESS_MAX_STEP)
				{
					stopAnimation();
					// A zero delay still queues the hide behind the frame messages already posted,
					// so it runs after the last frame is drawn.
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM, 0, 0), 0);					
				}
			}
		}
	}

	/**
	 * Runs on the thread that created the fragment, which is the only place the image view is
	 * touched.
	 */
	private Handler m_aniHandler = new Handler() {
		public void handleMessage(Message m) {
			// Ids outside the frame range, including the one posted after the final frame, are
			// dropped.
			if( m.what >= PROGRESS_START_RESOURCE && m.what <= PROGRESS_END_RESOURCE )
			{						
				m_animationImg.setBackgroundResource( m.what );
			}
		}
	};
	private Handler mCmdHandler = new Handler() {
        public void handleMessage(Message message) {
        	switch( message.what ){
        	case HND_MSG_HIDETEXT:
                // Clearing other queued copies keeps a repeated layout from hiding the view twice.
                mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
                m_bottomTxt.setVisibility(View.GONE);
                break;        	
        	case HND_MSG_HIDEANIM:
               	mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
               	m_animationImg.setVisibility(View.GONE);
                break;
        	}
        }
	};
}
