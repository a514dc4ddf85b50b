/*
 * Blow-into-the-mic page: a background AsyncTask records 8 kHz mono 16-bit audio in 256-sample
 * blocks, runs each block through a real FFT and publishes a copy of the coefficients to the UI
 * thread. setImage maps each scaled coefficient to a position band for the wind view. The first
 * value above 80 counts as success: a clip plays, an oink/interact_on event goes to the TV, the
 * phone vibrates, and mCmdHandler resets the wind after 5 s so it can be won again. The started
 * flag is shared with the task and ends its loop.
 */
package com.weldebex.android.littlepigs.Story;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page11  extends Fragment {
	
	public static final int HND_MSG_HIDETEXT  	= 100; 
	public static final int HND_MSG_RESET  		= 200; 
	public static final int HND_MSG_HIDEANIM  	= 300; 
	
	private SoundManager 				m_soundManager;
	
	private TextView					m_pageTxt;
	private ImageView					m_bottomTxt;
	private ViewGroup 					m_windGroup;
	
	private Handler 					m_clHandler = new Handler();
	
	RecordAudio recordTask;
	Button startStopButton;
	/**
	 * Sample rate in Hz; with blockSize 256 each block covers 32 ms.
	 */
	int frequency = 8000;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int blockSize = 256;
	private RealDoubleFFT transformer;
	boolean started = false;
	
	private boolean						m_bSuccess = false;
	
	public static Page11 newInstance() {
		Page11 f = new Page11();

		return f;
	}	
	//////////////////////////////////////////////////
	// Common methods
	//////////////////////////////////////////////////		
	
	@Override
	public void onDestroy() {
		// Clearing started ends the recording loop so the AudioRecord is stopped and released.
		if (recordTask != null) {
			started = false;
			recordTask.cancel(true);
		}		
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the page5 layout; initLayout overwrites its page label with 11/19.
        View view = inflater.inflate(R.layout.page5, null);
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setRetainInstance(true);       
        
        if (m_soundManager == null) initSound();
        initLayout();
        
        // Built before the task starts, since doInBackground calls transformer.ft on every block.
        transformer = new RealDoubleFFT(blockSize);
        
        // The retained page keeps the task that is already recording.
        if (recordTask == null) {
            started = true;
            recordTask = new RecordAudio();
            recordTask.execute();
        }
	}	
	
	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page5);
		
	}
	
	private void initLayout() {
		m_windGroup =  (ViewGroup) getActivity().findViewById(R.id.windGroup);
		m_pageTxt =  (TextView) getActivity().findViewById(R.id.pageTxt);
		m_pageTxt.setText("11/19");
		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);		
	}
	
	
	
	
	private class RecordAudio extends AsyncTask<Void, double[], Void> {
	
		@Override
		protected Void doInBackground(Void... params) {
			AudioRecord audioRecord = null;
			try {
				// The system minimum buffer can be larger than one 256-sample block; reads still
				// take blockSize samples at a time.
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);
				audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);
				short[] buffer = new short[blockSize];
				double[] toTransform = new double[blockSize];
				audioRecord.startRecording();
				
				while (started) {
					
					int bufferReadResult = audioRecord
							.read(buffer, 0, blockSize);
					
					// Only samples actually read are converted; a short or negative read count
					// leaves the rest of toTransform holding the previous block's values.
					for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
						// Dividing by Short.MAX_VALUE scales samples to about -1.0 to 1.0.
						toTransform[i] = (double) buffer[i] / Short.MAX_VALUE; // signed												
					}
					
					transformer.ft(toTransform);
					// A copy is published because toTransform is reused for the next block while
					// the UI thread reads this one.
					publishProgress(toTransform.clone());
				}
				audioRecord.stop();

			} catch (Throwable t) {
				Log.e("AudioRecord", "Recording Failed");
			} finally {
				// Releasing also stops a recording that a failed read left running.
				if (audioRecord != null) audioRecord.release();
			}
			return null;
		}
	
		@Override
		protected void onProgressUpdate(double[]... toTransform) {
	
			for (int i = 0; i < toTransform[0].length; i++) {
				// Together with the next line this is -10 times the coefficient, truncated: a
				// coefficient of -5.5 gives 155, then 55, which falls in the band with a 200
				// margin.
				int downy = (int) (100 - (toTransform[0][i] * 10));
				downy -= 100;				
				// Every coefficient of the block is applied in turn, so the wind ends in the band
				// of the last one that matched; after success the rest are skipped.
				if(!m_bSuccess){
					setImage(downy);
				}
			}	
		}
	
	}	
	
	private void setImage(int rate){
		// Bands are exclusive: 0, 30, 31, 50, 51, 79, 80 and negative rates match none and leave
		// the view as it was.
		if(rate >0 && rate<30){
			m_windGroup.setVisibility(View.GONE);
		}else if(rate >31 && rate<50){
			m_windGroup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams() ;
			Params.leftMargin = 900;
			m_windGroup.setLayoutParams(Params);
		}else if(rate >51 && rate<79){
			m_windGroup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams() ;
			Params.leftMargin = 200;
			m_windGroup.setLayoutParams(Params);
		}else if(rate > 80){
			m_windGroup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams() ;
			Params.leftMargin = 0;
			m_windGroup.setLayoutParams(Params);
			// m_bSuccess makes the reward fire once until HND_MSG_RESET clears it.
			if(!m_bSuccess){
				m_soundManager.playSound(0);
				m_bSuccess = true;
				HzConvergence.sendToTV("oink", "interact_on");
				Vibrator vibrator = (Vibrator)(getActivity().getSystemService(Context.VIBRATOR_SERVICE));
				vibrator.vibrate(300);
				// After 5000 ms the reset hides the wind and clears m_bSuccess, so
				// onProgressUpdate resumes moving it.
				mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_RESET, 0, 0), 5000);
			}
		}
	}	
	
	private Handler mCmdHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case HND_MSG_HIDETEXT: 	
	        	mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
	        	m_bottomTxt.setVisibility(View.GONE);
	            break;
	        case HND_MSG_HIDEANIM: 	
	        	mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
	            break;
	        case HND_MSG_RESET: 	
	        	m_windGroup.setVisibility(View.GONE);
	        	m_bSuccess = false;
	        	break;
	        default:
	            break;
	        }
	    }
	};	
	

}
