/*
 * Story page that reacts to sound from the microphone. A background AsyncTask reads 256-sample
 * blocks of 8 kHz mono 16-bit audio, scales them, runs a real FFT and publishes a copy of the
 * coefficients. On the UI thread each coefficient becomes a rate that decides whether and where
 * the wind view shows. A rate above 80 counts as success: it plays a sound, vibrates, sends an
 * HzConvergence message and blocks updates until a reset five seconds later. Recording runs while
 * started is true, from onActivityCreated until onDestroy.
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

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page5 extends Fragment {

	public final static int HND_MSG_HIDETEXT = 100;	
	public final static int HND_MSG_RESET = 200;	
	public final static int HND_MSG_HIDEANIM = 300;	

	RecordAudio recordTask;
	Button startStopButton;
	int frequency = 8000;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int blockSize = 256;
	private RealDoubleFFT transformer;

	/**
	 * Loop flag shared between threads: the background task reads it and onDestroy clears it on
	 * the main thread.
	 */
	boolean started = false;
    
	private ViewGroup 	m_windGroup;
	
	private ImageView	m_bottomTxt;

	private SoundManager m_soundManager;
	
	/**
	 * While true, onProgressUpdate skips setImage, so a success fires once until HND_MSG_RESET
	 * clears it.
	 */
	private boolean				m_bSuccess = false;
	
	private Handler				m_clHandler = new Handler();
	
	private Handler mCmdHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {

			case HND_MSG_HIDETEXT:
			{
				mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
				m_bottomTxt.setVisibility(View.GONE);
			}
			break;
						
			// Posted 5000 ms after a success; it hides the wind and lets sound move it again.
			case HND_MSG_RESET:
			{				
				m_windGroup.setVisibility(View.GONE);
				
				m_bSuccess = false;
			}
			break;
			
			case HND_MSG_HIDEANIM:
			{
				mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
			}
			break;
			}
		}
	};

	
	public static Page5 newInstance() {
		Page5 f = new Page5();
		return f;
	}

	@Override
	public void onDestroy() {
		// Clearing started ends the recording loop, so the AudioRecord is stopped and released;
		// cancel alone would not end the loop.
		if (recordTask != null) {
			started = false;
			recordTask.cancel(true);
		}
		
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
			started=true;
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
		m_windGroup = (ViewGroup) getActivity().findViewById(R.id.windGroup);	
		
		m_bottomTxt = (ImageView) getActivity().findViewById(R.id.tapTxt);
		// Hides the tap hint after 4000 ms; mCmdHandler becomes the message target although
		// m_clHandler supplied it.
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT,0,0), 4000);
	}
	
    /**
     * The rate bands leave gaps. 1 to 29 hides the wind, 32 to 49 shows it at left margin 900 and
     * 52 to 78 at 200. 81 and up shows it at 0 and takes the success path. Rates of 0 or less, and
     * 30, 31, 50, 51, 79 and 80, leave the view as it is.
     */
    private void setImage(int rate) {
		if(rate>0&& rate<30)
		{
			m_windGroup.setVisibility( View.GONE );			
		}
		else if(rate>31&& rate<50)
		{  
			m_windGroup.setVisibility( View.VISIBLE );
			
			RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams();
			Params.leftMargin = 900;
			m_windGroup.setLayoutParams( Params );
		}
		else if(rate>51&& rate<79)
		{  
			m_windGroup.setVisibility( View.VISIBLE );
			
			RelativeLayout.LayoutParams	Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams();
			Params.leftMargin = 200;
			m_windGroup.setLayoutParams( Params );
		}
		else if(rate>80)
		{
			m_windGroup.setVisibility( View.VISIBLE );

			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams();
			Params.leftMargin = 0;
			m_windGroup.setLayoutParams( Params );	
			
			// Only the first rate above 80 after a reset triggers the sound, vibration,
			// HzConvergence message and delayed reset.
			if( !m_bSuccess )
			{
				m_soundManager.playSound(0);
				m_bSuccess = true;
				
				HzConvergence.sendToTV("oink", "interact_on");

				Vibrator mVibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				mVibe.vibrate(300);	
				
				mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_RESET,0,0), 5000);
			}
		
		}
    }
    
   
    private class RecordAudio extends AsyncTask<Void, double[], Void> {

        @Override
        protected Void doInBackground(Void... params) {
        	AudioRecord audioRecord = null;
        	try {
        		// Minimum buffer for these settings; the loop still reads blockSize samples at a
        		// time.
        		int bufferSize = AudioRecord.getMinBufferSize(frequency, 
        				channelConfiguration, audioEncoding);
        		audioRecord = new AudioRecord(
        				MediaRecorder.AudioSource.MIC, frequency, 
        				channelConfiguration, audioEncoding, bufferSize);

        		short[] buffer = new short[blockSize];
        		double[] toTransform = new double[blockSize];

        		audioRecord.startRecording();

        		while (started) {
        			int bufferReadResult = audioRecord.read(buffer, 0, blockSize);

        			// Scales each 16-bit sample to about -1..1, copying only as many samples as
        			// read returned.
        			for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
        				toTransform[i] = (double) buffer[i] / Short.MAX_VALUE; 
        			}

        			// The same array is published after this call, so ft leaves its coefficients
        			// in toTransform in place of the samples.
        			transformer.ft(toTransform);

        			// A clone is published because the next block overwrites toTransform while the
        			// UI thread may still be reading the previous values.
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
               
        		// Maps coefficient c to (int)(100 - 10c) - 100, roughly -10c. For c = -8.5, downy
        		// is 185 and rate 85, which is in the success band. Any c of 0 or more gives a
        		// rate of 0 or less.
        		int downy = (int) (100 - (toTransform[0][i] * 10));
                int rate = downy - 100;
                // Checked per coefficient, so once one coefficient succeeds, the rest of the block
                // is skipped.
                if( !m_bSuccess )
                	setImage(rate);
            }
        }
    }
	

}
