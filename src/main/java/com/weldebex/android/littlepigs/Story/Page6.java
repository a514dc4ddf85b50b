/*
 * Story puzzle page with two draggable pieces. onTouch moves a piece through its layout margins
 * while a drag is active, changing a margin only while the touch coordinate is inside that piece's
 * limits. When the raw touch point enters the piece's target square, onTouch calls successImage or
 * successRoofImage. Each success snaps the piece to a fixed spot, swaps its picture, removes its
 * listener and sets its flag. The piece finished second starts the frame animation, success sound,
 * HzConvergence message and vibration.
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

public class Page6 extends Fragment implements View.OnTouchListener{

	public final static int HND_MSG_HIDETEXT = 100;	
	public final static int HND_MSG_HIDEANIM = 200;	

	/**
	 * Steps 0 to 39, one every 60 ms, are sent as PROGRESS_START_RESOURCE plus the step, treating
	 * frame IDs as consecutive. m_aniHandler drops any sum past PROGRESS_END_RESOURCE.
	 */
	private static final int PROGRESS_MAX_STEP = 39;
	private static final int PROGRESS_START_STEP = 0;	
	private static final int PROGRESS_START_RESOURCE = R.drawable.success_00000;
	private static final int PROGRESS_END_RESOURCE = R.drawable.success_00038;
		
	private ImageView m_moveImg1;
	private ImageView m_moveImg2;
	
	private ViewGroup m_bg;
	private ImageView m_bottomTxt;
    private int windowwidth;
    private int windowheight;
    /**
     * Drag state shared by both pieces: ACTION_DOWN on either sets START_DRAGGING and ACTION_UP on
     * either sets STOP_DRAGGING.
     */
    private int status;

    private boolean m_bNote			= false;
	/**
	 * Set by successImage and successRoofImage; the finishing effects run only once both are true.
	 */
	private boolean m_bInteraction1	= false;
	private boolean m_bInteraction2	= false;
    
	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;

	private SoundManager m_soundManager;

	private AnimationThread 	m_animationThread = null;
	private ImageView 	m_animationImg;
	
	private Handler	m_clHandler = new Handler();
	
	/**
	 * Raw screen limits for the first piece's touch point. A margin changes only while the
	 * coordinate is strictly inside them.
	 */
	private int	m_firstMinX = 160;
	private int	m_firstMaxX = 1000;
	private int	m_firstMinY = 135;
	private int	m_firstMaxY = 665;
			
	/**
	 * Same limits for the second piece. On devices that fail the model check, onActivityCreated
	 * lowers both Y maxima.
	 */
	private int	m_secondMinX = 410;
	private int	m_secondMaxX = 890;
	private int	m_secondMinY = 175;
	private int	m_secondMaxY = 625;
	
	/**
	 * Bound to the creating thread's looper. AnimationThread passes each frame ID here as msg.what
	 * instead of touching the view itself.
	 */
	private Handler m_aniHandler = new Handler() {
		public void handleMessage(Message msg) {				
			if(msg.what <= PROGRESS_END_RESOURCE && msg.what >= PROGRESS_START_RESOURCE){
				//current animation image
				m_animationImg.setBackgroundResource(msg.what);
			}
		}
	};
	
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
	

	public static Page6 newInstance() {
		Page6 f = new Page6();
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
		View view = inflater.inflate(R.layout.page6, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		
		// onTouch clamps touch coordinates to these sizes before positioning a piece.
		windowwidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		windowheight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		
		if( C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160") ) //note
		{
			m_bNote = true;
		}
		
		// Other devices get smaller Y limits: 560 for the first piece and 480 for the second.
		if( !m_bNote )
		{
			m_firstMaxY = 560;
			m_secondMaxY = 480;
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
		m_bg = (ViewGroup) getActivity().findViewById(R.id.bg);
		
		m_moveImg1 = (ImageView) getActivity().findViewById(R.id.moveImg1);
		m_moveImg2 = (ImageView) getActivity().findViewById(R.id.moveImg2);
		
		if( m_bNote )
			m_bg.setBackgroundResource(R.drawable.bg_6p_800);
					    
		// Both pieces share this fragment as listener; onTouch tells them apart by comparing the
		// view.
		m_moveImg1.setOnTouchListener(this);
		
		m_moveImg2.setOnTouchListener(this);

		
		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		
		m_animationImg = (ImageView) getActivity().findViewById(R.id.aniImg);
		
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT,0,0), 4000);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Raw screen coordinates, used unclamped for the target check; the copies below are
		// clamped for positioning.
		int x = (int)e.getRawX();
		int y = (int)e.getRawY();
				
		boolean fSuccess = false;
		
		 if( v.equals(m_moveImg1) )
		 {
		 
			RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_moveImg1.getLayoutParams();
		 	
		 switch(e.getAction()){
			 
		   case MotionEvent.ACTION_DOWN: 
		    status = START_DRAGGING;
		  
		    break;
		    
		   case MotionEvent.ACTION_UP:
		    status = STOP_DRAGGING;
		    
		    break;

		   case MotionEvent.ACTION_MOVE:
		    if(status == START_DRAGGING) // user has previously started a drag
		    {
		     int x_cord = (int)e.getRawX();
		     int y_cord = (int)e.getRawY();
		     		     
		     if(x_cord>windowwidth) x_cord = windowwidth;
		     if(y_cord>windowheight) y_cord = windowheight;
		           
		     // Example: a move to raw (750, 540) would give leftMargin 650 and topMargin 440. That
		     // point is inside the target 700<x<800, 490<y<590, so successImage runs instead.
		     if( x_cord > m_firstMinX && x_cord < m_firstMaxX )
		    	 Params.leftMargin = x_cord - 100;
		     if( y_cord > m_firstMinY && y_cord < m_firstMaxY )
		    	 Params.topMargin = y_cord - 100;
		     
		     // On a hit the new margins are not applied; successImage sets the final position and
		     // the method returns false.
		     if( x > 700 && x < 800 && y > 490 && y < 590 )	// target touch
		     {
		    	 successImage();
		    	 return fSuccess;
		     }
		     
		     m_moveImg1.setLayoutParams( Params );
		    }
		    break;
		   }
		 }
		 
		  else if( v.equals(m_moveImg2) )
			 {
				RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_moveImg2.getLayoutParams();		 	
			 switch(e.getAction()){
				 
				   case MotionEvent.ACTION_DOWN: 
				    status = START_DRAGGING;
				  
				    break;
				    
				   case MotionEvent.ACTION_UP:
				    status = STOP_DRAGGING;
				    
				    break;

				   case MotionEvent.ACTION_MOVE:
				    if(status == START_DRAGGING) // user has previously started a drag
				    {
				     int x_cord = (int)e.getRawX();
				     int y_cord = (int)e.getRawY();
				     		     
				     if(x_cord>windowwidth) x_cord = windowwidth;
				     if(y_cord>windowheight) y_cord = windowheight;
				           
				     // Example: raw (730, 200) would give margins 280 and 0. That point is inside
				     // the target 680<x<780, 150<y<250, so successRoofImage runs instead.
				     if( x_cord > m_secondMinX && x_cord < m_secondMaxX )
				    	 Params.leftMargin = x_cord - 450;
				     if( y_cord > m_secondMinY && y_cord < m_secondMaxY )
				    	 Params.topMargin = y_cord - 200;
				     
				     if( x > 680 && x < 780 && y > 150 && y < 250 )	// target touch
				     {
				    	 successRoofImage();
				    	 return fSuccess;
				     }
				     
				     m_moveImg2.setLayoutParams( Params );
				    }
				    break;
				   }	
			 }
		 
		// Consuming every event, DOWN included, keeps the following MOVE and UP events coming to
		// this listener.
		return true;
	}
	
	/**
	 * Snaps the first piece to margins 675 and 440 on the matched device, or 675 and 400
	 * otherwise. Removing the listener stops it from being dragged or succeeding again.
	 */
	private void successImage()
	{
		m_soundManager.playSound(0);
		
		m_bInteraction1 = true;
		
		m_moveImg1.setBackgroundResource(R.drawable.img_puzzle02_b);
		RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_moveImg1.getLayoutParams();
		
		if( m_bNote )
		{
			Params.leftMargin = 675;
			Params.topMargin = 440;
		}
		else
		{
			Params.leftMargin = 675;
			Params.topMargin = 400;
		}
		
		m_moveImg1.setLayoutParams( Params );
		
		m_moveImg1.setOnTouchListener(null);

		// True only for whichever piece finishes second, so the finishing effects run once.
		if( m_bInteraction1 && m_bInteraction2 )
		{
			m_soundManager.playSound(1);
						
			initAnimation();
			
			HzConvergence.sendToTV("oink", "interact_on");
			
			Vibrator mVibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			mVibe.vibrate(300);	
		}
	}
	
	/**
	 * Same steps for the second piece, at margins 230 and 110 on the matched device or 230 and 80
	 * otherwise.
	 */
	private void successRoofImage()
	{
		m_soundManager.playSound(0);
		
		m_bInteraction2 = true;
		
		m_moveImg2.setBackgroundResource(R.drawable.img_puzzle03_b);
		RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_moveImg2.getLayoutParams();
		
		if( m_bNote )
		{
			Params.leftMargin = 230;
			Params.topMargin = 110;
		}
		else
		{
			Params.leftMargin = 230;
			Params.topMargin = 80;
		}
		
		m_moveImg2.setLayoutParams( Params );
		
		m_moveImg2.setOnTouchListener(null);

		if( m_bInteraction1 && m_bInteraction2 )
		{
			m_soundManager.playSound(1);
						
			initAnimation();
			
			HzConvergence.sendToTV("oink", "interact_on");
			
			Vibrator mVibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			mVibe.vibrate(300);	
		}
	}
		
	public void initAnimation(){
		// Clears an earlier thread's flag so its loop ends instead of posting frames alongside the
		// new thread.
		stopAnimation();
		
		//set visible
		m_animationImg.setVisibility(View.VISIBLE);
		
		m_animationThread = new AnimationThread();
		
		m_animationThread.start();
	}

	public void stopAnimation(){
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
		 * Step 39 is the last frame posted. Step then becomes 40 and passes PROGRESS_MAX_STEP, so
		 * the thread ends its own loop via stopAnimation and queues HIDEANIM with no delay.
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
