/*
 * Shows a wolf picture that drops a step with each shake of the device; once it has dropped far
 * enough, the page plays a sound, calls HzConvergence.sendToTV, vibrates and runs a frame-by-frame
 * success animation. onSensorChanged turns accelerometer readings into a shake speed and calls
 * fallImg, which moves the wolf by changing its layout top margin. When the wolf reaches the
 * bottom, fallImg starts an AnimationThread. That thread posts frame ids to m_aniHandler and at
 * the end asks mCmdHandler to hide the animation view. onActivityCreated sets up the sensor before
 * onStart registers the listener, and onStop removes it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page17 extends Fragment implements SensorEventListener {
	private float lastX;
	private float lastY;
	private float lastZ;

	private float x, y, z;
	private long lastTime = 0; // 이전에 센서가 감지된 시간
	/**
	 * Set when the wolf reaches the bottom and never cleared here, so the success sequence runs at
	 * most once per fragment instance.
	 */
	private boolean m_bShake = false;
	private float speed; // 흔들었을때의 스피드를 저장할 변수(이값이 클수록 세게 흔든것임)
	/**
	 * A computed speed must be strictly greater than this value to count as a shake.
	 */
	private static float SHAKE_THRESHOLD = 50; // 흔들림을 감지할 최소치

	private SensorManager sensorManager;
	private Sensor accelerormeterSensor;

	private SoundManager m_soundManager;

	private ImageView m_wolfImg;
	private ImageView m_bottomTxt;
	private int m_topMargin = 0;

	private AnimationThread m_animationThread;
	private ImageView m_animationImg;
	private Handler m_clHandler = new Handler();// 핸들러
	
	/**
	 * Frame ids are computed as PROGRESS_START_RESOURCE plus a step from 0 to PROGRESS_MAX_STEP;
	 * m_aniHandler shows only ids between the start and end resources.
	 */
	private static final int PROGRESS_START_STEP = 0;
	private static final int PROGRESS_MAX_STEP = 39;

	private static final int PROGRESS_START_RESOURCE = R.drawable.success_00000;

	private static final int PROGRESS_END_RESOURCE = R.drawable.success_00038;
	
	public static Page17 newInstance() {
		Page17 f = new Page17();
		return f;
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
		return inflater.inflate(R.layout.page17, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The retained instance keeps its fields across activity re-creation, so onActivityCreated
		// can run again on an object whose sound manager already exists.
		setRetainInstance(true);
		// The null check stops a retained instance from building a second SoundManager.
		if (m_soundManager == null) initSound();
		initLayout();
		initSensor();
	}

	private void initSound() {

		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page17);
	}

	private void initLayout() {
		m_wolfImg = (ImageView) getActivity().findViewById(R.id.wolfImg);

		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		m_animationImg = (ImageView) getActivity().findViewById(R.id.aniImg);
		// The message is obtained from m_clHandler, but sendMessageDelayed retargets it to
		// mCmdHandler, so the tap prompt is hidden 4 seconds after layout.
		mCmdHandler.sendMessageDelayed(
				m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}

	private void initSensor() {
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		accelerormeterSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 가속도 센서 선언..
	}

	public void onStart() {
		super.onStart();
		// Devices without an accelerometer get no listener, so the wolf cannot fall on them.
		if (accelerormeterSensor != null)
			sensorManager.registerListener(this, accelerormeterSensor,
					SensorManager.SENSOR_DELAY_GAME);// 리스너 등록..
	}

	@Override
	public void onStop() {
		super.onStop();
		if (sensorManager != null)
			sensorManager.unregisterListener(this);// 리스너 해제..
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long currentTime = System.currentTimeMillis();
			long gabOfTime = (currentTime - lastTime);
			// Readings closer together than 300 ms are dropped, which also keeps gabOfTime well
			// above zero for the division below.
			if (gabOfTime > 300) {
				lastTime = currentTime;
				x = event.values[SensorManager.DATA_X];
				y = event.values[SensorManager.DATA_Y];
				z = event.values[SensorManager.DATA_Z];

				// Only the change in the sum of the three axes counts. For example, a change of 3
				// over 400 ms gives 3 / 400 * 10000 = 75, which is a shake; a change of 2 gives
				// 50, which is not. On the first event lastTime is 0, so the gap is huge and the
				// speed is near zero.
				speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime
						* 10000;

				if (speed > SHAKE_THRESHOLD) {
					if (!m_bShake) {
						fallImg();
					}
				}
				lastX = event.values[SensorManager.DATA_X];
				lastY = event.values[SensorManager.DATA_Y];
				lastZ = event.values[SensorManager.DATA_Z];
			}
		}
	}

	private void fallImg() {
		RelativeLayout.LayoutParams pars2 = (RelativeLayout.LayoutParams) m_wolfImg
				.getLayoutParams();
		// The margin is read back from the view each time, so the layout params hold the wolf's
		// position rather than the field.
		m_topMargin = pars2.topMargin;

		// Each shake adds 30 px. Starting from 100, ten shakes reach exactly 400, and the eleventh
		// takes the success branch.
		if (m_topMargin < 400) {
			m_topMargin = m_topMargin + 30;
			pars2.topMargin = m_topMargin;
			m_wolfImg.setLayoutParams(pars2);
		} else {
			m_bShake = true;
			m_soundManager.playSound(0);

			// Send to TV
			HzConvergence.sendToTV("oink", "interact_on");

			initAnimation();
			Vibrator vibe = (Vibrator) getActivity().getSystemService(
					Context.VIBRATOR_SERVICE);
			vibe.vibrate(300);
		}
	}
	
    public void initAnimation(){
    	// Stopping any running thread first keeps two threads from posting frames at the same
    	// time.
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
			// Ids outside the start and end range are ignored, so a computed step past the last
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
				// Posting goes through the handler because the ImageView may only be changed on
				// the thread that owns m_aniHandler.
				m_aniHandler.sendMessage(m_aniHandler
						.obtainMessage(PROGRESS_START_RESOURCE + (step++)));
				 
				// After the frame for step 39 is posted, step becomes 40. That makes 40 posts,
				// about 60 ms apart, before the thread stops.
				if(step > PROGRESS_MAX_STEP)
				{
					// The loop flag is checked only at the top of the loop, so this iteration
					// finishes before the thread exits.
					stopAnimation();
					mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDEANIM, 0, 0), 0);
				}
			}
		}
	}
	
	public static final int HND_MSG_HIDETEXT = 100;
	public static final int HND_MSG_HIDEANIM = 200;
	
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
}
