/*
 * Shows a story page on which shaking the device makes four apples drop one after another, and a
 * success animation plays when the fourth lands. Accelerometer readings are sampled at most every
 * 300 ms and turned into a speed figure; a shake above the threshold starts the next apple's fall
 * unless one is still falling. Each fall runs as a chain of delayed messages on one handler,
 * moving the apple 2 px per step, and plays the page sound on landing. The fourth landing also
 * starts a frame-by-frame success animation drawn by a background thread, sends a message through
 * HzConvergence and vibrates the device.
 */
package com.weldebex.android.littlepigs.Story;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page16 extends Fragment implements SensorEventListener{
	
	private SoundManager m_soundManager;
			
	private ImageView m_appleImg1;
	private ImageView m_appleImg2;
	private ImageView m_appleImg3;
	private ImageView m_appleImg4;
	
	private ImageView m_fallImg1;
	private ImageView m_fallImg2;
	private ImageView m_fallImg3;
	private ImageView m_fallImg4;
	
	private ImageView m_bottomTxt;
	private ImageView m_animationImg;
	
	private static final int PROGRESS_MAX_STEP = 39;
	private static final int PROGRESS_START_STEP = 0;
	private static final int PROGRESS_START_RESOURCE =  R.drawable.success_00000;
	private static final int PROGRESS_END_RESOURCE =  R.drawable.success_00038;
	
	
	private AnimationThread m_animationThread;
	
	public static final int HND_MSG_HIDETEXT  = 100;
	public static final int HND_MSG_HIDEANIM  = 200;
	
	
	/**
	 * Move codes are 0 to 3, so they stay clear of the hide codes 100 and 200 that share
	 * mCmdHandler.
	 */
	public static final int HND_MSG_MOVE1  = 0;	
	public static final int HND_MSG_MOVE2  = 1;		
	public static final int HND_MSG_MOVE3  = 2;
	public static final int HND_MSG_MOVE4  = 3;
	
	/**
	 * Used only to obtain Message objects; sending them through mCmdHandler makes mCmdHandler
	 * their target.
	 */
	private Handler m_clHandler = new Handler();
	
	public static Page16 newInstance() {
		Page16 fragment = new Page16();		       
        return fragment;
    }

	@Override
	public void onDestroy() {
		// A falling apple's queued moves would play the released sound after the page is gone.
		mCmdHandler.removeCallbacksAndMessages(null);
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page16, null);
		return v;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the sound manager, the fall count and the shake state when
		// the activity is recreated.
		setRetainInstance(true);
		if (m_soundManager == null) initSound();
		initLayout();
		initSensor();
	}
	
	private void initSound(){
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page16);
	}
	
	private void initLayout(){
		
		m_appleImg1 = (ImageView)getActivity().findViewById(R.id.appleImg1);				
		m_appleImg2 = (ImageView)getActivity().findViewById(R.id.appleImg2);
		m_appleImg3 = (ImageView)getActivity().findViewById(R.id.appleImg3);
		m_appleImg4 = (ImageView)getActivity().findViewById(R.id.appleImg4);
		
		m_fallImg1 = (ImageView)getActivity().findViewById(R.id.fall1);
		m_fallImg2 = (ImageView)getActivity().findViewById(R.id.fall2);
		m_fallImg3 = (ImageView)getActivity().findViewById(R.id.fall3);
		m_fallImg4 = (ImageView)getActivity().findViewById(R.id.fall4);
		
		m_bottomTxt = (ImageView)getActivity().findViewById(R.id.tapTxt);
		m_animationImg = (ImageView)getActivity().findViewById(R.id.aniImg);
		
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}
	
	//Sensro //
	private SensorManager sensorManager;

	private Sensor accelerormeterSensor;

	/**
	 * Compared with the speed figure from onSensorChanged; the figure is scaled by 10000, so it is
	 * not in physical units.
	 */
	private static float SHAKE_THRESHOLD = 50;

	private long lastTime = 0;
	private float speed;
	private float lastX;
	private float lastY;
	private float lastZ;
	private float x, y, z;
	/**
	 * Counts apples started, from 0 to 4; it picks the next apple and never goes back down.
	 */
	private int m_fallCnt=0;
	/**
	 * True while an apple is falling; shakes are ignored until it lands, so only one fall runs at
	 * a time.
	 */
	private boolean m_bShake = false;
	private void initSensor(){
		FragmentActivity activity = getActivity();
		sensorManager = (SensorManager) activity.getSystemService(FragmentActivity.SENSOR_SERVICE);
		accelerormeterSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		  // Devices without an accelerometer get no listener, so the page never advances.
		  if( accelerormeterSensor != null ) {
			sensorManager.registerListener(this, accelerormeterSensor,
					SensorManager.SENSOR_DELAY_GAME);
			}
	}
	
	@Override
	public void onStop() {
      super.onStop();
      // Unregistering here stops sensor events while the page is not visible; onStart registers
      // again.
      if( sensorManager != null )
          sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
			long currentTime = System.currentTimeMillis();
			long gabOfTime = (currentTime - lastTime);
			// Readings less than 300 ms after the last accepted one are skipped, which limits a
			// single shake to one trigger per window.
			if (gabOfTime > 300) {
				lastTime = currentTime;
				x = event.values[SensorManager.DATA_X];
				y = event.values[SensorManager.DATA_Y];
				z = event.values[SensorManager.DATA_Z];
				// Worked example: the sum of the three axes changes by 3 over 400 ms, giving 3 /
				// 400 * 10000 = 75, above 50. On the first sample lastTime is 0, so the huge gap
				// makes the speed near 0 and nothing falls.
				speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime * 10000;
				if (speed > SHAKE_THRESHOLD) {
					if(!m_bShake){
						fallImg();
					}
				}
				// Stored on every accepted sample, not only on shakes, so the next comparison is
				// always against the previous window.
				lastX = event.values[SensorManager.DATA_X];
				lastY = event.values[SensorManager.DATA_Y];
				lastZ = event.values[SensorManager.DATA_Z];
				
			}
		}
		
	}
	
	private void fallImg(){
		// After the fourth apple, further shakes do nothing.
		if(m_fallCnt >= 4) return;
		++m_fallCnt;
		if(m_fallCnt < 5){
			goFalling(m_fallCnt);
		}
	}
	
	/**
	 * One step counter is shared by all four falls; this works because m_bShake keeps falls from
	 * overlapping, and each landing resets it to 0.
	 */
	private int moveStep = 0;
	
	/**
	 * Sets m_bShake before queueing the first step, so a shake arriving during the 10 ms wait
	 * cannot start another fall.
	 */
	private void goFalling(int num){
		switch(num){
		case 1:
			m_bShake = true;
			mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE1, 0, 0), 10);
			break;
		case 2:
			m_bShake = true;
			mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE2, 0, 0), 10);
			break;
		case 3:
			m_bShake = true;
			mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE3, 0, 0), 10);
			break;
		case 4:
			m_bShake = true;
			mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE4, 0, 0), 10);
			break;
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
		 * increments it. After START plus 39 is posted, step is 40, so the loop ends: 40 posts, 39
		 * drawn frames, about 2.4 seconds.
		 */
		public void run() {
			while (m_bProgressRunFlag) {
				try {
					sleep(60);
				} catch (InterruptedException e) {
				}
				m_aniHandler.sendMessage(m_aniHandler.obtainMessage(PROGRESS_START_RESOURCE + step++ ));

				// Checked after the post, so the last posted id falls outside the range the
				// drawing handler accepts.
				if(step > PROGRESS_MAX_STEP)
				{
					stopAnimation();
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM, 0, 0), 0);					
				}
			}
		}
	}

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
                mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
                m_bottomTxt.setVisibility(View.GONE);
                break;        	
        	case HND_MSG_HIDEANIM:
               	mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
               	m_animationImg.setVisibility(View.GONE);
                break;
        	case HND_MSG_MOVE1:
        		// Clearing queued copies first keeps a single chain of steps running for this
        		// apple.
        		mCmdHandler.removeMessages(HND_MSG_MOVE1);
        		++moveStep;
        		// 250 steps of 2 px move apple 1 down by 500 px, one step about every 5 ms.
        		if(moveStep < 251){
            		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_appleImg1.getLayoutParams();
            		params.topMargin += 2;
            		m_appleImg1.setLayoutParams(params);
            		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE1, 0, 0), 5);
        		}else{
        			// Landing plays the sound and clears m_bShake, which lets the next shake start
        			// the following apple.
        			m_soundManager.playSound(0);
        			moveStep = 0;
        			m_bShake = false;
        		}
        		break;
        	case HND_MSG_MOVE2:
        		mCmdHandler.removeMessages(HND_MSG_MOVE2);
        		++moveStep;
        		// 200 steps of 2 px move apple 2 down by 400 px.
        		if(moveStep < 201){
            		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_appleImg2.getLayoutParams();
            		params.topMargin += 2;
            		m_appleImg2.setLayoutParams(params);
            		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE2, 0, 0), 5);
        		}else{
        			m_soundManager.playSound(0);
        			moveStep = 0;
        			m_bShake = false;
        		}
        		
        		break;        	
        	case HND_MSG_MOVE3:
        		mCmdHandler.removeMessages(HND_MSG_MOVE3);
        		++moveStep;
        		// 200 steps of 2 px move apple 3 down by 400 px.
        		if(moveStep < 201){
            		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_appleImg3.getLayoutParams();
            		params.topMargin += 2;
            		m_appleImg3.setLayoutParams(params);
            		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE3, 0, 0), 5);
        		}else{
        			m_soundManager.playSound(0);
        			moveStep = 0;
        			m_bShake = false;
        		}
        		break;
        	case HND_MSG_MOVE4:
        		mCmdHandler.removeMessages(HND_MSG_MOVE4);
        		++moveStep;
        		// 130 steps of 2 px move apple 4 down by 260 px.
        		if(moveStep < 131){
            		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_appleImg4.getLayoutParams();
            		params.topMargin += 2;
            		m_appleImg4.setLayoutParams(params);
            		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_MOVE4, 0, 0), 5);
        		}else{
        			m_soundManager.playSound(0);
        			moveStep = 0;
        			m_bShake = false;
        			// Only the fourth landing reaches the success step: the HzConvergence message,
        			// the frame animation and a 300 ms vibration.
        			HzConvergence.sendToTV("oink", "interact_on");
        			initAnimation();
        			Vibrator vibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
    				vibe.vibrate(300);
        		}
        		break;
        	}
        }
	};
}
