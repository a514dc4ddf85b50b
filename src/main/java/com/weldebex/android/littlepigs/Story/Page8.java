/*
 * Listens to the microphone and moves a wind picture according to the sound's spectrum.
 * onActivityCreated starts one RecordAudio task, which reads 256-sample blocks, scales them, runs
 * an FFT and publishes a copy of each result. onProgressUpdate then turns every spectrum value
 * into a rate for setImage on the UI thread. A rate above 80 triggers one success with sound, a
 * message through HzConvergence and vibration. mCmdHandler hides the tap hint and, 5000 ms after a
 * success, resets the page. The started flag links the page to the task, and m_bSuccess pauses
 * movement between a success and its reset.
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

public class Page8 extends Fragment
{
	private SoundManager m_soundManager;
	private ViewGroup	m_windGroup;
	private TextView 	m_pageTxt;
	private ImageView		m_bottomTxt;

	public static final int	HND_MSG_HIDETEXT	= 100;
	public static final int HND_MSG_RESET		= 200;
	public static final int HND_MSG_HIDEANIM	= 300;
	private Handler			m_clHandler = new Handler();
	
	private boolean		m_bSuccess = false;
	
    /**
     * Sample rate of 8000 Hz with mono 16-bit PCM, so a 256-sample block holds 32 ms of sound.
     */
    int frequency = 8000;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int blockSize = 256;
	Button startStopButton;
	boolean started = false;

	RecordAudio recordTask;

    private RealDoubleFFT transformer;
    
    public static Page8 newInstance() 
	{
		Page8 fragment = new Page8();
        return fragment;
    }
    
    public Page8() {}
    
    @Override
    public void onDestroy() 
    {
        if (recordTask != null) 
        {
            // Clearing started ends the recording loop, which then stops and releases the
            // AudioRecord.
            started = false;
            recordTask.cancel(true);
        }
    	
    	m_soundManager.release();
    	m_soundManager = null;
		super.onDestroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Uses the page5 layout; initLayout then sets the page label to 8/19.
        View view = inflater.inflate(R.layout.page5, null);
        return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		setRetainInstance(true);

		if (m_soundManager == null) initSound();
		initLayout();
        
		transformer = new RealDoubleFFT(blockSize);

        // started must be true before execute, or doInBackground exits at once. The retained page
        // keeps the task that is already recording.
        if (recordTask == null) {
            started = true;
            recordTask = new RecordAudio();
            recordTask.execute();
        }
	}
	
	private void initSound()
	{
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.page5);
	}
	
	private void initLayout()
	{
		m_windGroup = (ViewGroup)getActivity().findViewById(R.id.windGroup);
		
		m_pageTxt = (TextView)getActivity().findViewById(R.id.pageTxt);
		m_pageTxt.setText("8/19");
		
		m_bottomTxt	= (ImageView)getActivity().findViewById(R.id.tapTxt);
		
		mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_HIDETEXT, 0, 0), 4000);
	}
	

	/**
	 * Maps a rate onto the wind view: 1 to 29 hides it, 32 to 49 sets left margin 900, 52 to 78
	 * sets margin 200, and above 80 sets margin 0 plus the one-time success. Rates of 0 or less
	 * and the values 30, 31, 50, 51, 79 and 80 leave the view as it is.
	 */
	private void setImage(int rate)
	{
		if( rate > 0 && rate < 30 )
		{
			m_windGroup.setVisibility(View.GONE);
		}
		else if( rate > 31 && rate < 50 )
		{
			m_windGroup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams();
			Params.leftMargin = 900;
			m_windGroup.setLayoutParams(Params);
		}
		else if( rate > 51 && rate < 79 )
		{
			m_windGroup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams();
			Params.leftMargin = 200;
			m_windGroup.setLayoutParams(Params);
		}
		else if( rate > 80 )
		{
			m_windGroup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)m_windGroup.getLayoutParams();
			Params.leftMargin = 0;
			m_windGroup.setLayoutParams(Params);

			// m_bSuccess blocks repeat success effects and, through onProgressUpdate, any further
			// moves until HND_MSG_RESET clears it 5000 ms later.
			if( m_bSuccess == false )
			{
				m_soundManager.playSound(0);
				m_bSuccess = true;
				HzConvergence.sendToTV("oink", "interact_on");
				
				// Haptic
				Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(300);
				
				mCmdHandler.sendMessageDelayed(m_clHandler.obtainMessage(HND_MSG_RESET, 0, 0), 5000);
			}
		}
	}
	
   private class RecordAudio extends AsyncTask<Void, double[], Void> 
    {
		@Override
		protected Void doInBackground(Void... params) 
		{
			AudioRecord audioRecord = null;
			try 
			{
				// The internal buffer gets the platform minimum for these settings, while each
				// read asks for only blockSize samples.
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);

				audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);

				short[] buffer = new short[blockSize];
				double[] toTransform = new double[blockSize];

				audioRecord.startRecording();
				

				while (started) 
				{
					int bufferReadResult = audioRecord.read(buffer, 0,
							blockSize);

					// Only the first bufferReadResult entries are refreshed, so a negative read
					// result, which AudioRecord uses for errors, refreshes none. Dividing by
					// Short.MAX_VALUE scales samples to about -1..1.
					for (int i = 0; i < blockSize && i < bufferReadResult; i++) 
					{
						toTransform[i] = (double) buffer[i] / Short.MAX_VALUE; 
					}

					// The array is transformed in place and the UI thread gets a copy, so a later
					// block cannot overwrite it before it is drawn.
					transformer.ft(toTransform);
					publishProgress(toTransform.clone());
				}

				audioRecord.stop();
			} 
			catch (Throwable t) 
			{
				// Any failure in setup or reading ends the task with only this log line, and
				// recording is not started again.
				Log.e("AudioRecord", "Recording Failed");
			}
			finally
			{
				// Releasing also stops a recording that a failed read left running.
				if (audioRecord != null) audioRecord.release();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(double[]... toTransform) 
        {
        	// Each value v becomes rate = (int)(100 - 10v) - 100, so only negative values give
        	// positive rates. For example, v = -8.5 gives 185 - 100 = 85, a success, and v = -3.25
        	// truncates 132.5 to 132, giving rate 32 and margin 900.
        	int rate = 0;
        	
			for (int i = 0; i < toTransform[0].length; i++) 
			{
				int downy = (int) (100 - (toTransform[0][i] * 10)); // 점의 최종 높이값

				rate = downy-100;

				// Values are applied in order, so within a block the last in-range rate sets the
				// position, unless a success stops the calls first.
				if( m_bSuccess == false )
					setImage(rate);
			}
		}

	}  
   
	private Handler mCmdHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
			case HND_MSG_HIDETEXT:
				mCmdHandler.removeMessages(HND_MSG_HIDETEXT);
				m_bottomTxt.setVisibility(View.GONE);
				break;
				
			case HND_MSG_RESET:
				// Ends the success pause: it hides the wind and lets onProgressUpdate move it
				// again.
				m_windGroup.setVisibility(View.GONE);
				m_bSuccess = false;
				break;
				
			case HND_MSG_HIDEANIM:
				// Only drops pending copies of this message and does nothing else.
				mCmdHandler.removeMessages(HND_MSG_HIDEANIM);
				break;
			}
		}
	};
   
     
}
