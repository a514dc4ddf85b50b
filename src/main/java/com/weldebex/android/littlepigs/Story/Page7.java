/*
 * Runs a tap-three-times page. Each tap on the number image counts down a knock counter, swaps its
 * picture and plays a knock sound. The last tap plays a success sound, hides the image, sends a
 * message through HzConvergence, vibrates and starts a frame animation. A background
 * AnimationThread posts frame resource ids to m_aniHandler, which draws them on the animation
 * view, and mCmdHandler later hides the tap hint and the finished animation.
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

public class Page7 extends Fragment implements View.OnClickListener
{
	private SoundManager m_soundManager;
	private boolean	m_bNote = false;
	private ImageView		m_numImg;
	private ImageView		m_bottomTxt;
	private ImageView    	m_animationImg;
	private AnimationThread	m_animationThread;
	
	/**
	 * Taps left before the success, counting from 3 down to 0 and never below 0, so taps after the
	 * third are ignored.
	 */
	private int				m_clickCnt = 3;

	public static final int	HND_MSG_HIDETEXT	= 100;
	public static final int HND_MSG_HIDEANIM	= 200;
	private Handler			m_clHandler = new Handler();
	
	/** 프로그레이스바 관련 */
	private static final int PROGRESS_MAX_STEP				= 39;
	private static final int PROGRESS_START_STEP			= 0;
	private static final int PROGRESS_START_RESOURCE		= R.drawable.success_00000;
	private static final int PROGRESS_END_RESOURCE			= R.drawable.success_00038;

	
	public static Page7 newInstance() 
	{
		Page7 fragment = new Page7();
        return fragment;
    }
	
	

    public Page7() {}

    @Override
    public void onDestroy() 
    {
    	m_soundManager.release();
    	m_soundManager = null;
		super.onDestroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.page7, null);
        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// The retained instance keeps m_soundManager when the activity is re-created, so the null
		// check below loads sounds only once, while views are looked up again each time.
		setRetainInstance(true);
		
		// On models whose name starts with SHV-E160, initLayout moves the number image to margins
		// 430 and 500.
		if(C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160") == true)
		{
			m_bNote = true;
		}
		
		if (m_soundManager == null) initSound();
		initLayout();
		
	}
	
	private void initSound()
	{
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page3);
		m_soundManager.addSound(1, R.raw.page2_success);
	}
	
	
	private void initLayout()
	{
		m_numImg = (ImageView)getActivity().findViewById(R.id.numImg);
		if( m_bNote == true )
		{
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_numImg.getLayoutParams();
			Params.leftMargin = 430;
			Params.topMargin = 500;
			m_numImg.setLayoutParams(Params);
		}
		
		m_numImg.setOnClickListener(this);
		
		m_bottomTxt	= (ImageView)getActivity().findViewById(R.id.tapTxt);
		
		m_animationImg	= (ImageView)getActivity().findViewById(R.id.aniImg);
		
		// Hides the tap hint 4000 ms after layout.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}
	
	

	@Override
	public void onClick(View v) 
	{
		if( v.equals(m_numImg) && m_clickCnt > 0 )
		{
			m_clickCnt--;
			
			setKnockImg(m_clickCnt);
		}
	}
	
	/**
	 * Branches on m_clickCnt rather than on knock; onClick has already decremented it, so the
	 * first tap lands in the 2 branch, the second in 1 and the third in 0. On the second and third
	 * taps, stopSound before playSound restarts sound 0.
	 */
	private void setKnockImg(int knock)
	{
		if( m_clickCnt == 3 )
		{
			m_numImg.setBackgroundResource(R.drawable.img_knock_3);
		}
		else if( m_clickCnt == 2 )
		{
			m_soundManager.playSound(0);
			
			m_numImg.setBackgroundResource(R.drawable.img_knock_2);
		}
		else if( m_clickCnt == 1 )
		{
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_numImg.setBackgroundResource(R.drawable.img_knock_1);
		}
		else if( m_clickCnt == 0 )
		{
			m_soundManager.stopSound(0);
			m_soundManager.playSound(0);
			m_soundManager.playSound(1);
			
			m_numImg.setVisibility(View.GONE);
			HzConvergence.sendToTV("oink", "interact_on");
			
			initAnimation();
			
			// Haptic
			Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		}
	}
	

	public void initAnimation()
	{
		// Tells any earlier thread to leave its loop before a new one is started.
		stopAnimation();
		m_animationImg.setVisibility(View.VISIBLE);
		m_animationThread = new AnimationThread();
		m_animationThread.start();
	}
	
	/** 스레드 중지 */
	public void stopAnimation()
	{
		if ( m_animationThread != null ) 
		{
			m_animationThread.setRunFlag(false);
			m_animationThread = null;
		} 
	}
	/** 스레드 클래스 */
	class AnimationThread extends Thread 
	{
		/**
		 * Offset added to PROGRESS_START_RESOURCE, so frames are addressed as consecutive resource
		 * ids counted from success_00000.
		 */
		int		step    = PROGRESS_START_STEP;
		int		i		= 0;
		boolean m_bProgressRunFlag = true;
		public void setRunFlag( boolean bFlag ) 
		{
			m_bProgressRunFlag = bFlag;
		}
		public void run() 
		{
			while ( this.m_bProgressRunFlag == true ) 
			{
				try 
				{
					// One frame every 60 ms; steps 0 to 39 give 40 posts, about 2.4 s.
					Thread.sleep(60);
				} catch (InterruptedException e) { }
				
				m_aniHandler.sendMessage(m_aniHandler.obtainMessage(PROGRESS_START_RESOURCE+(step++)));
				
				// Clearing the run flag ends the loop after this pass, and the zero-delay hide
				// message queues behind the frame messages already sent.
				if ( step > PROGRESS_MAX_STEP ) 
				{
					stopAnimation();
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM, 0, 0), 0);
				}
			}
		}
	}
	
	private Handler m_aniHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Only ids from the first to the last success frame are drawn, and any other id is
			// ignored.
			if( msg.what >= PROGRESS_START_RESOURCE && msg.what <= PROGRESS_END_RESOURCE ) 
			{
				m_animationImg.setBackgroundResource(msg.what);
			}
		}
	};
	
	
	private Handler mCmdHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
			case HND_MSG_HIDETEXT:
				// Drops any further pending copy, so the hint is hidden once.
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
