/*
 * Lets the user drag a puzzle piece with a finger; when the touch reaches a fixed target area, the
 * piece snaps into place. On a snap, the page plays two sounds, calls HzConvergence.sendToTV,
 * vibrates and runs a frame-by-frame success animation. onTouch tracks drag state and moves the
 * piece through its layout margins, and successImage locks the piece and starts AnimationThread.
 * The thread posts frame ids to m_aniHandler and then asks mCmdHandler to hide the animation view,
 * and mCmdHandler also hides the tap prompt 4 seconds after layout. Limits and margins are raw
 * pixel values, with different values when the model name starts with "SHV-E160".
 */
package com.weldebex.android.littlepigs.Story;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page2 extends Fragment implements View.OnTouchListener{
	private final static int START_DRAGGING = 0;
	private final static int STOP_DRAGGING = 1;
	/**
	 * START_DRAGGING after a down event and STOP_DRAGGING after an up event; move events
	 * reposition the piece only while dragging.
	 */
	private int status;

	private ImageView m_animationImg;
	private ViewGroup  m_bg;
	private ImageView m_moveImg;
	private ImageView m_bottomTxt;
	private SoundManager m_soundManager;

	private int windowwidth;
	private int windowheight;
	private boolean m_bNote = false;

    private Handler m_clHandler = new Handler();//핸들러
    
    /**
     * Raw screen-coordinate bounds: the margins follow the finger only while it is strictly inside
     * these ranges.
     */
    private int m_minX = 420;
    private int m_maxX = 860;
    private int m_minY = 120;
    private int m_maxY = 600;

	public static Page2 newInstance() {
		Page2 f = new Page2();
		return f;
	}

	@Override
	public void onDestroy() {
		m_soundManager.release();
		m_soundManager = null;
		stopAnimation();
		
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page2, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);

		// Screen size in pixels, used to clamp touch coordinates during a drag.
		windowwidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		windowheight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();

		if (C.device.DEVICE_MODEL_NAME
					.startsWith("SHV-E160")) {
			m_bNote = true;
		}
		// Devices other than the matching model get a lower vertical limit, 480 instead of 600.
		if (!m_bNote) {
			m_maxY = 480;
		}
		if (m_soundManager == null) initSound();
		initLayout();
	}

	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page2);
		m_soundManager.addSound(1, R.raw.page2_success);
	}

	private void initLayout() {
		m_bg  = (ViewGroup)getActivity().findViewById(R.id.bg);		
		m_moveImg = (ImageView)getActivity().findViewById(R.id.moveImg);	
		// Only the piece listens for touches, so drags that start elsewhere are ignored.
		m_moveImg.setOnTouchListener(this);

		if (m_bNote) {
			m_bg.setBackgroundResource(R.drawable.bg_2p_800);
		}
		
		m_bottomTxt = (ImageView)getActivity().findViewById(R.id.tapTxt);	
		m_animationImg = (ImageView)getActivity().findViewById(R.id.aniImg);
		mCmdHandler.sendMessageDelayed( m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		int x = (int) e.getRawX();
		int y = (int) e.getRawY();
		// Events come from m_moveImg only while it holds this listener; successImage removes it.
		if(v.equals(m_moveImg))
		{
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) m_moveImg.getLayoutParams();
			int action = e.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				status = START_DRAGGING;
				break;
			case MotionEvent.ACTION_UP:
				status = STOP_DRAGGING;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move without a prior down event leaves the piece where it is.
				if (status == START_DRAGGING) {
					int x_cord = (int) e.getRawX();
					int y_cord = (int) e.getRawY();

					if (x_cord > windowwidth) {
						x_cord = windowwidth;
					}
					if (y_cord > windowheight) {
						y_cord = windowheight;
					}

					// Each axis is updated on its own, so the piece can slide along one axis while
					// the other is out of range. For example, a touch at x=600 sets leftMargin to
					// 150.
					if(x_cord > m_minX && x_cord < m_maxX)
					{
						Params.leftMargin = x_cord - 450;
					}

					// A touch at y=300 sets topMargin to 200; at y=500 on non-matching devices the
					// top margin is left unchanged.
					if(y_cord > m_minY && y_cord < m_maxY)
					{
						Params.topMargin = y_cord - 100;
					}
					
					// The target uses the raw touch point, not the piece position. For example, a
					// finger at (700, 200) triggers the snap.
					if(x > 680 && x < 780 &&
						y > 150 && y < 250)
					{
						successImage();
						// The snap has already positioned the piece, so the drag params are not
						// applied for this event.
						return false;
					}
					
					m_moveImg.setLayoutParams(Params);
				}
				break;
			}
		}
		// Returning true consumes the down event, so the later move and up events keep coming to
		// this listener.
		return true;
	}
	
	private void successImage() {
		// Sound 0 plays on the snap and sound 1 after the call to the TV, so both are started
		// within the same call.
		m_soundManager.playSound(0);
		m_moveImg.setBackgroundResource(R.drawable.img_puzzle01_b);
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) m_moveImg.getLayoutParams();
		// The snap position differs only in its top margin, 125 on the matching model and 90
		// otherwise.
		if(m_bNote)
		{
			Params.leftMargin = 240;
			Params.topMargin = 125;
		}else
		{
			Params.leftMargin = 240;
			Params.topMargin = 90;
		}		
		m_moveImg.setLayoutParams(Params);
		// Removing the listener ends dragging, so the snap cannot fire twice.
		m_moveImg.setOnTouchListener(null);
		
		// Send to TV
		HzConvergence.sendToTV("oink", "interact_on");
		m_soundManager.playSound(1);
	
		initAnimation();
		Vibrator vibe = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		vibe.vibrate(300);

		m_moveImg.setOnTouchListener(null);
	}

    public void initAnimation(){
    	// Stopping any running thread first keeps two threads from posting frames at once.
    	stopAnimation();
        m_animationImg.setVisibility(View.VISIBLE);
        
    	m_animationThread = new AnimationThread();
    	m_animationThread.start();
    }
    
    public void stopAnimation()
    {
    	if(m_animationThread != null)
    	{
        	m_animationThread.setRunFlag(false);
        	m_animationThread = null;
    	}
    }
    
    Handler m_aniHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Ids outside the start and end resource range are ignored, so a step past the last
			// resource changes nothing.
			if(msg.what >= PROGRESS_START_RESOURCE && msg.what <= PROGRESS_END_RESOURCE)
			{
				m_animationImg.setBackgroundResource(msg.what);
			}
		}
    };
    
	class AnimationThread extends Thread {
		int step = PROGRESS_START_STEP;
		int i = 0;
		boolean m_bProgressRunFlag = true; 

		public void setRunFlag(boolean bFlag)
		{					
			m_bProgressRunFlag = bFlag;
		}
		
		public void run() 
		{		
			while (m_bProgressRunFlag) {
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
				}
				// Frames are posted through the handler so the ImageView is changed on the thread
				// that owns m_aniHandler, about every 60 ms.
				m_aniHandler.sendMessage(m_aniHandler
						.obtainMessage(PROGRESS_START_RESOURCE + (step++)));
				 
				// After the frame for step 39 is posted, step reaches 40. That makes 40 posts in
				// about 2.4 seconds before the thread stops itself.
				if(step > PROGRESS_MAX_STEP)
				{
					stopAnimation();
					// The hide message is sent at once, while the last frame message may still be
					// queued on m_aniHandler.
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM, 0, 0), 0);
				}
			}
		}
	}
	
	private static final int PROGRESS_MAX_STEP = 39;

	private static final int PROGRESS_START_RESOURCE = R.drawable.success_00000;

	private static final int PROGRESS_END_RESOURCE = R.drawable.success_00038;
	
	private AnimationThread m_animationThread;
	private static final int PROGRESS_START_STEP = 0;

	/**
	 * Runs on the thread that created the fragment, so both cases may touch views directly; each
	 * clears any other pending message of its kind.
	 */
	private	Handler	mCmdHandler = new Handler(){	
		public void handleMessage(Message msg) {		
			switch(msg.what){
			case HND_MSG_HIDETEXT:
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
    
	public static final int HND_MSG_HIDETEXT = 100;
	public static final int HND_MSG_HIDEANIM = 200;
}
