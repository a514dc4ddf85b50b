/*
 * Runs a drag-and-drop puzzle page in which three images are dragged by touch, and each snaps into
 * a fixed place once the raw touch point enters its target box. onActivityCreated reads the screen
 * size, picks drag bounds for the SHV-E160 model or for other devices, loads two sounds and wires
 * the three images to onTouch. The three m_bInteraction flags are shared by the success methods,
 * and whichever piece lands last plays the success sound, starts the frame animation and calls
 * HzConvergence.sendToTV. The animation runs on a worker thread that posts frame resource ids to
 * m_aniHandler, while mCmdHandler hides the bottom text after four seconds and hides the animation
 * image after the last frame.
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

/**
 * Page9
 * 
 * [ 퍼즐놀이 3(지붕, 문, 돌창 퍼즐) ]
 * 지붕, 문, 돌창 이미지를 드래그하여 맞추고, 모두 성공하면 이펙트 연출
 * 
 */
public class Page9 extends Fragment implements View.OnTouchListener {
	
	//Note
	private boolean m_bNote = false;
	/**
	 * Raw-pointer bounds for the first image: its margins follow the finger only while x is
	 * strictly between min and max X, and likewise for y; outside them the image stays where it
	 * was on that axis.
	 */
	private int m_firstMinX = 120; // moveimg 
	private int m_firstMaxX = 1000; // moveimg 
	private int m_firstMinY = 180; // moveimg 
	/**
	 * Overwritten with 480 in onActivityCreated unless the model is SHV-E160; the second and third
	 * max Y values are handled the same way.
	 */
	private int m_firstMaxY = 620; // moveimg 
	
	private int m_secondMinX = 215; // moveimg 
	private int m_secondMaxX = 1085; // moveimg 
	private int m_secondMinY = 180; // moveimg 
	private int m_secondMaxY = 600; // moveimg 
	
	private int m_thirdMinX = 175; // moveimg 
	private int m_thirdMaxX = 1000; // moveimg 
	private int m_thirdMinY = 150; // moveimg 
	private int m_thirdMaxY = 690; // moveimg 
	
	// Interaction
	private boolean m_bInteraction1 = false;
	/**
	 * Each flag is set by its success method and never cleared, so the all-three check passes
	 * exactly once, in whichever success method runs last.
	 */
	private boolean m_bInteraction2 = false;
	private boolean m_bInteraction3 = false;
	
	// Main bg
	private ViewGroup m_bg;
	
	// Move
	private ImageView m_moveImg1;
	private ImageView m_moveImg2;
	private ImageView m_moveImg3;
	
	// Touch
	private final static int START_DRAGGING=0;
	private final static int STOP_DRAGGING=1;
	/**
	 * Shared by all three images; its default of 0 already equals START_DRAGGING, so a move is
	 * honoured even before any ACTION_DOWN arrives.
	 */
	private int status;
	/**
	 * Screen size in pixels, used only to clamp raw touch coordinates before the bound checks.
	 */
	private int windowwidth;
	private int windowheight;
	
	// Text
	private ImageView m_bottomTxt;
	public static final int HND_MSG_HIDETEXT = 100;
	
	// Sound
	private SoundManager m_soundManager;
	
	// Handler
	private Handler m_clHandler = new Handler();
	
	// Animation
	public static final int HND_MSG_HIDEANIM = 200;
	private AnimationThread m_animationThread;
	private ImageView m_animationImg;
	
	/**
	 * The worker thread posts offsets 0 to 39 from PROGRESS_START_RESOURCE; at 60 ms per frame the
	 * effect lasts about 2.4 seconds.
	 */
	private static final int PROGRESS_MAX_STEP = 39;
	private static final int PROGRESS_START_STEP = 0;
	private static final int PROGRESS_START_RESOURCE = R.drawable.success_00000;
	private static final int PROGRESS_END_RESOURCE = R.drawable.success_00038;
	
	public static Page9 newInstance() {
		Page9 fragment = new Page9();
		return fragment;
	}
	
	@Override
	public void onDestroy() {
		// Frees the sound pool loaded in initSound; this must come before super.onDestroy while
		// the reference is still valid.
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}
	
	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent, so the layout's root is not attached here and the fragment
    // container adds it.
    return inflater.inflate(R.layout.page9, null);
  }
  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
	  // With the instance retained, fields such as m_soundManager can survive a configuration
	  // change, which is why initSound below runs only when it is null.
	  setRetainInstance(true);
	  
	  // devicewidth and height setting
	  windowwidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
	  windowheight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		
		// Only this model prefix counts as the Note device; it keeps the larger max Y bounds, the
		// 800 background and its own snap positions.
		if(C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")){
			m_bNote = true;
		}
		
		if(!m_bNote){
			m_firstMaxY = 480;
			m_secondMaxY = 520;
			m_thirdMaxY = 560;
		}

		if (m_soundManager == null) initSound();
		// Must run after the fragment view exists, because initLayout looks views up through the
		// activity rather than the inflated view.
		initLayout();
	}
	
	// 사운드 관리를 위한 Sound Manage 클래스 생성
	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		// Slot 0 is played each time a piece snaps into place and slot 1 once all three have been
		// placed.
		m_soundManager.addSound(0, R.raw.page2);
		m_soundManager.addSound(1, R.raw.page2_success);

	}
	
	/**
	 * 화면 초기화 
	 */
	private void initLayout() {
		
		m_bg = (ViewGroup) getActivity().findViewById(R.id.bg);
		
		m_moveImg1 = (ImageView)getActivity().findViewById(R.id.moveImg1);
		m_moveImg2 = (ImageView)getActivity().findViewById(R.id.moveImg2);
		m_moveImg3 = (ImageView)getActivity().findViewById(R.id.moveImg3);
		
		if(m_bNote){
			m_bg.setBackgroundResource(R.drawable.bg_9p_800);			
		}
		
		m_moveImg1.setOnTouchListener(this);
		m_moveImg2.setOnTouchListener(this);
		m_moveImg3.setOnTouchListener(this);
		
		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		m_animationImg = (ImageView) getActivity().findViewById(R.id.aniImg);
		
		// The message is obtained from m_clHandler but sent through mCmdHandler, which becomes its
		// target, so mCmdHandler hides the bottom text after 4000 ms.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		RelativeLayout.LayoutParams Params;
		int action = event.getAction();
	    // Raw screen coordinates, not view-relative ones; the snap boxes and bounds below are all
	    // expressed in these.
	    int x = (int)event.getRawX();
	    int y = (int)event.getRawY();
		
	    // 0. moveImg1
		if(v.equals(m_moveImg1)){
			Params = (RelativeLayout.LayoutParams)m_moveImg1.getLayoutParams();
			switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                    status = START_DRAGGING;
	                    break;
	            case MotionEvent.ACTION_UP:
	                    status = STOP_DRAGGING;
	                    break;
	            case MotionEvent.ACTION_MOVE:
	                    if (status == START_DRAGGING){
	                            int x_cord = (int)event.getRawX();
	                            int y_cord = (int)event.getRawY();
	                            if(x_cord > windowwidth){
	                                    x_cord = windowwidth;
	                            }
	                            if(y_cord > windowheight){
	                                    y_cord = windowheight;
	                            }
	                            if(x_cord > m_firstMinX && x_cord < m_firstMaxX){
		                            // The margin is offset from the finger so that the finger is
		                            // not at the image's corner; for example a raw point of (600,
		                            // 400) gives margins of 450 left and 200 top.
		                            Params.leftMargin = (x_cord-150);
	                            }
	                            if(y_cord > m_firstMinY && y_cord < m_firstMaxY){
	                    			Params.topMargin = (y_cord-200);
	                            }
	                            // This uses the unclamped raw point; for example a touch at (750,
	                            // 370) lies inside 700 to 800 by 320 to 420, so the roof snaps and
	                            // the last margins are never applied.
	                            if(x > 700 && x < 800 && y > 320 && y < 420){
	                            	successRoofImage();
	                            	// Returning false after the snap hands the gesture on; the
	                            	// listener has already been removed by successRoofImage, so no
	                            	// further drags of this image reach onTouch.
	                            	return false;
	                            }else{
	                            	m_moveImg1 .setLayoutParams(Params);
	                            }
	                    }
	                    break;
	    	}			
			return true;
		}else if(v.equals(m_moveImg2)){
			Params = (RelativeLayout.LayoutParams)m_moveImg2.getLayoutParams();
			switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                    status = START_DRAGGING;
	                    break;
	            case MotionEvent.ACTION_UP:
	                    status = STOP_DRAGGING;
	                    break;
	            case MotionEvent.ACTION_MOVE:
	                    if (status == START_DRAGGING){
	                            int x_cord = (int)event.getRawX();
	                            int y_cord = (int)event.getRawY();
	                            if(x_cord > windowwidth){
	                                    x_cord = windowwidth;
	                            }
	                            if(y_cord > windowheight){
	                                    y_cord = windowheight;
	                            }
	                            // A different offset of 250 is used on both axes for the door
	                            // image, so the range checks and the target box test use the raw
	                            // point, not the image's top-left corner.
	                            if(x_cord > m_secondMinX && x_cord < m_secondMaxX){
		                            Params.leftMargin = (x_cord-250);
	                            }
	                            if(y_cord > m_secondMinY && y_cord < m_secondMaxY){
		                            Params.topMargin = (y_cord-250);
	                            }
	                            
	                            if(x > 470 && x < 570 && y > 520 && y < 620){
	                            	successDoorImage();
	                            	return false;
	                            }else{
	                            	m_moveImg2 .setLayoutParams(Params);
	                            }
	                    }
	                    break;
	    	}			
			return true;
		}else if(v.equals(m_moveImg3)){
			Params = (RelativeLayout.LayoutParams)m_moveImg3.getLayoutParams();
			switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                    status = START_DRAGGING;
	                    break;
	            case MotionEvent.ACTION_UP:
	                    status = STOP_DRAGGING;
	                    break;
	            case MotionEvent.ACTION_MOVE:
	                    if (status == START_DRAGGING){
	                            int x_cord = (int)event.getRawX();
	                            int y_cord = (int)event.getRawY();
	                            if(x_cord > windowwidth){
	                                    x_cord = windowwidth;
	                            }
	                            if(y_cord > windowheight){
	                                    y_cord = windowheight;
	                            }
	                            if(x_cord > m_thirdMinX && x_cord < m_thirdMaxX){
		                            Params.leftMargin = (x_cord-100);
	                            }
	                            if(y_cord > m_thirdMinY && y_cord < m_thirdMaxY){
		                            Params.topMargin = (y_cord-100);
	                            }
	                            // The third image's target box is 460 to 560 by 150 to 250 in raw
	                            // coordinates.
	                            if(x > 460 && x < 560 && y > 150 && y < 250){
	                            	successStackImage();
	                            	return false;
	                            }else{
	                            	m_moveImg3 .setLayoutParams(Params);
	                            }
	                    }
	                    break;
	    	}			
		}
		return true;
	}
	
	/**
	 * 지붕 이미지 일치 시 이미지 변경 및 위치 고정
	 */
	private void successRoofImage(){
		m_soundManager.playSound(0);
		m_bInteraction1 = true;
		// The piece's background is swapped to its placed artwork before it is pinned to fixed
		// margins, which differ between the Note model and other devices.
		m_moveImg1.setBackgroundResource(R.drawable.img_puzzle04_b);
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_moveImg1.getLayoutParams();
		
		if(m_bNote){
			Params.leftMargin = 572;
			Params.topMargin = 184;
		}else{
			Params.leftMargin = 572;
			Params.topMargin = 133;
		}
		m_moveImg1.setLayoutParams(Params);
		// Removing the listener locks the piece in place; it cannot be dragged again for the life
		// of this view.
		m_moveImg1.setOnTouchListener(null);
		// 3개가 성공하면 인터렉션 실행
		if(m_bInteraction1 && m_bInteraction2 && m_bInteraction3){
			m_soundManager.playSound(1);
			initAnimation();
			// Sent only once per page, together with the success sound and the animation.
			HzConvergence.sendToTV("oink", "interact_on");
		}
	}
	
	/**
	 * 문 이미지 일치 시 이미지 변경 및 위치 고정
	 */
	private void successDoorImage(){
		m_soundManager.playSound(0);
		m_bInteraction2 = true;
		m_moveImg2.setBackgroundResource(R.drawable.img_puzzle05_b);
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_moveImg2.getLayoutParams();
		if(m_bNote){
			Params.leftMargin = 270;
			Params.topMargin = 320;
		}else{
			Params.leftMargin = 267;
			Params.topMargin = 267;
		}
		m_moveImg2.setLayoutParams(Params);
		m_moveImg2.setOnTouchListener(null);
		// 3개가 성공하면 인터렉션 실행
		if(m_bInteraction1 && m_bInteraction2 && m_bInteraction3){
			m_soundManager.playSound(1);
			initAnimation();
			HzConvergence.sendToTV("oink", "interact_on");
		}
	}
	
	/**
	 * 돌창 이미지 일치 시 이미지 변경 및 위치 고정
	 */
	private void successStackImage(){
		m_soundManager.playSound(0);
		m_bInteraction3 = true;
		m_moveImg3.setBackgroundResource(R.drawable.img_puzzle06_b);
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_moveImg3.getLayoutParams();
		if(m_bNote){
			Params.leftMargin = 363;
			Params.topMargin = 137;
		}else{
			Params.leftMargin = 360;
			Params.topMargin = 86;
		}
		m_moveImg3.setLayoutParams(Params);
		m_moveImg3.setOnTouchListener(null);
		// 3개가 성공하면 인터렉션 실행
		if(m_bInteraction1 && m_bInteraction2 && m_bInteraction3){
			m_soundManager.playSound(1);
			initAnimation();
			HzConvergence.sendToTV("oink", "interact_on");
			((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
		}
	}
	
	/**
	 * 텍스트 / 애니메이션 숨김
	 * 
	 * Handler 를 이용하여 하단 텍스트와 애니메이션 이미지 숨김
	 */
	private Handler mCmdHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HND_MSG_HIDETEXT:
				// Clearing any still-queued copies of this message means that a repeated hide runs
				// once.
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
	
	/**
	 * 성공 Animation
	 * 
	 * 쓰레드를 이용하여 프레임 Animation 실행
	 */
	public void initAnimation() {
		// Stops any thread still running so that two threads never post frames at once.
		stopAnimation();
		m_animationImg.setVisibility(View.VISIBLE);
		m_animationThread = new AnimationThread();
		m_animationThread.start();
	}
	
	public void stopAnimation() {
		if(m_animationThread != null){
			// The thread checks this flag at the top of each loop, so it can post one more frame
			// after it has been stopped.
			m_animationThread.setRunFlag(false);
			m_animationThread = null; 
		}
	}
	
	private Handler m_aniHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only message codes inside the success frame range are applied as a background. Any
			// other what value is ignored.
			if(msg.what >= PROGRESS_START_RESOURCE && msg.what <= PROGRESS_END_RESOURCE){
				m_animationImg.setBackgroundResource(msg.what);
			}
		}
	};
	
	class AnimationThread extends Thread {
		/**
		 * step is the frame offset added to PROGRESS_START_RESOURCE; it is incremented after each
		 * post.
		 */
		int step 	= PROGRESS_START_STEP;
		int i 	   	= 0;
		boolean m_bProgressRunFlag = true;
		
		public void setRunFlag(boolean bFlag) {
			m_bProgressRunFlag = bFlag;
		}
		
		@Override
		public void run() {
			while (m_bProgressRunFlag) {
				try {
					// An interruption is ignored and the frame is still posted, so the delay can
					// only be shortened, never skipped entirely.
					Thread.sleep(60);	
				} catch (InterruptedException e) {}
				// The frame is posted to m_aniHandler rather than set here, because the image's
				// background is set in handleMessage and not on this worker thread.
				m_aniHandler.sendMessage(m_aniHandler.obtainMessage(PROGRESS_START_RESOURCE + step++));
				
				// The check runs after the post, so after offset 39 step becomes 40; the thread
				// then stops, and a zero-delay message hides the image through mCmdHandler.
				if(step > PROGRESS_MAX_STEP) {
					stopAnimation();
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM, 0, 0), 0);
				}
			}
		}
	}
}
