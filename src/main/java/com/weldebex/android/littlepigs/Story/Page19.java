/*
 * Switches three pig pictures between two sets of drawables on each shake of the device, and plays
 * a sound with a call to HzConvergence.sendToTV on some shakes. onSensorChanged derives a shake
 * speed from accelerometer readings, and changeImg decides whether the sound plays and swaps the
 * pictures. A tap prompt is hidden 4 seconds after layout through mCmdHandler. onActivityCreated
 * looks up the sensor before onStart registers the listener, and onStop removes it.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page19 extends Fragment implements SensorEventListener {
	private float lastX;
	private float lastY;
	private float lastZ;

	private float x, y, z;
	private long lastTime = 0; // 이전에 센서가 감지된 시간
	/**
	 * Chooses which drawable set the next shake applies; it flips on every shake.
	 */
	private boolean m_bImg = false;
	/**
	 * True right after a shake that played the sound; the next shake clears it without playing.
	 */
	private boolean m_bPlay = false;
	private float speed; // 흔들었을때의 스피드를 저장할 변수(이값이 클수록 세게 흔든것임)
	private static float SHAKE_THRESHOLD = 50; // 흔들림을 감지할 최소치

	private SensorManager sensorManager;
	private Sensor accelerormeterSensor;

	private SoundManager m_soundManager;
	private ImageView m_pigImg1;
	private ImageView m_pigImg2;
	private ImageView m_pigImg3;
	
	private ImageView m_bottomTxt;
	
	private Handler m_clHandler = new Handler();// 핸들러

	public static final int HND_MSG_HIDETEXT = 100;
	/**
	 * Time of the last shake that played the sound; it starts at 0, so the first qualifying shake
	 * always plays.
	 */
	private long m_currTime = 0;
	
	public static Page19 newInstance() {
		Page19 f = new Page19();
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
		return inflater.inflate(R.layout.page19, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setRetainInstance(true);
		if (m_soundManager == null) initSound();
		initLayout();
		initSensor();
	}

	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page19);
	}	

	private void initLayout() {
		m_pigImg1 = (ImageView)getActivity().findViewById(R.id.pigImg1);
		m_pigImg2 = (ImageView)getActivity().findViewById(R.id.pigImg2);
		m_pigImg3 = (ImageView)getActivity().findViewById(R.id.pigImg3);
		
		m_bottomTxt = (ImageView)getActivity().findViewById(R.id.tapTxt);
		
		// The message comes from m_clHandler but is delivered to mCmdHandler, because sending
		// retargets it.
		mCmdHandler.sendMessageDelayed( m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}

	private void initSensor() {
		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		accelerormeterSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 가속도 센서 선언..
	}

	public void onStart() {
		super.onStart();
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
			// Readings less than 300 ms after the last accepted one are skipped, which keeps
			// gabOfTime from being zero.
			if (gabOfTime > 300) {
				lastTime = currentTime;
				x = event.values[SensorManager.DATA_X];
				y = event.values[SensorManager.DATA_Y];
				z = event.values[SensorManager.DATA_Z];

				// For example, a change of 3 in the axis sum over 400 ms gives 75, above the
				// threshold of 50, so changeImg runs.
				speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime
						* 10000;

				if (speed > SHAKE_THRESHOLD) {
					changeImg();
				}
				lastX = event.values[SensorManager.DATA_X];
				lastY = event.values[SensorManager.DATA_Y];
				lastZ = event.values[SensorManager.DATA_Z];
			}
		}
	}

	private void changeImg() {	
		long time = System.currentTimeMillis();
		// The sound needs more than 3000 ms since the last play and a previous shake that did not
		// play. For example, after a play at t=0, a shake at t=4000 only clears m_bPlay, and a
		// shake at t=4500 plays again.
		if(m_currTime + 3000 < time && !m_bPlay)
		{			
			// Send to TV
			HzConvergence.sendToTV("oink", "interact_on");			
			m_bPlay = true;
			m_soundManager.playSound(0);
		}
		else
		{
			m_bPlay = false;
		}
	
		// m_currTime advances only on a shake that played, so the 3-second gap is measured between
		// plays.
		if(m_bPlay)
			m_currTime = time;
		
		// The pictures toggle on every accepted shake, whether or not the sound played.
		if(!m_bImg)
		{
			m_pigImg1.setBackgroundResource(R.drawable.img_pig19_01);
			m_pigImg2.setBackgroundResource(R.drawable.img_pig19_02);
			m_pigImg3.setBackgroundResource(R.drawable.img_pig19_03);
			m_bImg = true;
		}else{
			m_pigImg1.setBackgroundResource(R.drawable.img_pig19_01_1);
			m_pigImg2.setBackgroundResource(R.drawable.img_pig19_02_1);
			m_pigImg3.setBackgroundResource(R.drawable.img_pig19_03_1);
			m_bImg = false;
		}
	}
	
	private	Handler	mCmdHandler = new Handler(){	
		public void handleMessage(Message msg) {		
			switch(msg.what){
			case HND_MSG_HIDETEXT:
				mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
				m_bottomTxt.setVisibility(View.GONE);
				break;	
			}
		}
    };
}
