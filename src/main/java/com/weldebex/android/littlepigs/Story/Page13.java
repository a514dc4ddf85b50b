/*
 * Page with pig and wolf buttons that each flip between two pictures in their own image view.
 * Every click, including one on the background, first hides both pictures, so only the last tapped
 * character shows and a background tap clears the screen. m_bPig and m_bWolf track which picture
 * shows next; the SoundManager is created but given no clips.
 */
package com.weldebex.android.littlepigs.Story;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class Page13  extends Fragment implements View.OnClickListener {
	
	
	private SoundManager 				m_soundManager;
	
	private ImageButton					m_pigBtn;
	private ImageButton					m_wolfBtn;
	private ImageView					m_pigImg;
	private ImageView					m_wolfImg;
	private ViewGroup					m_backGround; 	

	private boolean						m_bPig = false;
	private boolean						m_bWolf = false;
	
	/**
	 * Set on models whose name starts with SHV-E160, where the pig button gets a fixed top margin.
	 */
	private boolean						m_bNote = false;	
	
	public static Page13 newInstance() {
		Page13 f = new Page13();

		return f;
	}	
	//////////////////////////////////////////////////
	// Common methods
	//////////////////////////////////////////////////		
	
	@Override
	public void onDestroy() {
		m_soundManager.release();
		m_soundManager = null;
		super.onDestroy();
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page13, null);
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setRetainInstance(true);
        
        
        if(C.device.DEVICE_MODEL_NAME.startsWith("SHV-E160")){
			m_bNote =true;
		}        
        
        if (m_soundManager == null) initSound();
        initLayout();
	}	
	
	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
	}
	
	private void initLayout() {
		m_pigBtn = (ImageButton) getActivity().findViewById(R.id.pigBtn);
		m_wolfBtn = (ImageButton) getActivity().findViewById(R.id.wolfBtn);
		m_pigImg = (ImageView) getActivity().findViewById(R.id.pigImg);
		m_wolfImg = (ImageView) getActivity().findViewById(R.id.wolfImg);
		m_backGround = (ViewGroup) getActivity().findViewById(R.id.bg);
		
    	// Edits the button's params object in place; on that model the top margin becomes 391 and
    	// the left margin moves 7 pixels left, so a 100 margin becomes 93.
    	RelativeLayout.LayoutParams  Params = (RelativeLayout.LayoutParams )m_pigBtn.getLayoutParams() ;
		if(m_bNote){
			
			Params.topMargin = 391;
			Params.leftMargin = Params.leftMargin - 7;
			
		}

		m_pigBtn.setOnClickListener(this);
		m_wolfBtn.setOnClickListener(this);
		m_backGround.setOnClickListener(this);
	}	
	
	
	//////////////////////////////////////////////////
	// OnClick  methods
	//////////////////////////////////////////////////			
	public void onClick(View v) {
		// Hiding both first keeps the two pictures from showing together and lets a background
		// click clear them.
		m_pigImg.setVisibility(View.GONE);
		m_wolfImg.setVisibility(View.GONE);
		if(v.equals(m_pigBtn)){
			// Odd taps show img_pig01 and even taps img_pig02; the flag persists across wolf taps.
			if(!m_bPig){
				m_bPig = true;
				m_pigImg.setBackgroundResource(R.drawable.img_pig01);
				m_pigImg.setVisibility(View.VISIBLE);
			}else{
				m_bPig = false;
				m_pigImg.setBackgroundResource(R.drawable.img_pig02);
				m_pigImg.setVisibility(View.VISIBLE);
			}
		}else if(v.equals(m_wolfBtn)){
			// Same alternation for the wolf, kept apart from the pig's flag.
			if(!m_bWolf){
				m_bWolf = true;
				m_wolfImg.setBackgroundResource(R.drawable.img_wolf01);
				m_wolfImg.setVisibility(View.VISIBLE);
			}else{
				m_bWolf = false;
				m_wolfImg.setBackgroundResource(R.drawable.img_wolf02);
				m_wolfImg.setVisibility(View.VISIBLE);
			}
		}
	}

}
