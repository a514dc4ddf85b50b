/*
 * Activity shown as a character card. It reads a character name from the launching intent's type
 * extra and sets the matching drawable as the image's background. It closes when the close button
 * is tapped.
 */
package com.weldebex.android.littlepigs.Dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.RecycleUtils;

public class CharactorDialog extends Activity implements View.OnClickListener {

	private ImageButton m_closeBtn;
	private ImageView m_characterImg;
	private String type = C.Character.PIG1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.characterdialog);
		initLayout();
		// The extra replaces the PIG1 default and may be null, in which case setType falls back to
		// the first pig's image.
		type = getIntent().getStringExtra("type");
		setType(type);
		
	}

	@Override
	public void onDestroy(){
		// Views are recycled before the superclass teardown, while the decor view still holds
		// them.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
	    super.onDestroy();
	}
	
	private void initLayout(){
		m_closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		m_characterImg = (ImageView)findViewById(R.id.characterImg);
		m_closeBtn.setOnClickListener(this);
	}
	
	/**
	 * A non-null name that matches none of the four constants leaves the background untouched.
	 */
	private void setType(String type){
		if(type!= null){
			if(type.equals(C.Character.PIG1)){
				m_characterImg.setBackgroundResource(R.drawable.img_character_1p);
			}else if(type.equals(C.Character.PIG2)){
				m_characterImg.setBackgroundResource(R.drawable.img_character_12p);
			}else if(type.equals(C.Character.PIG3)){
				m_characterImg.setBackgroundResource(R.drawable.img_character_14p);
			}else if(type.equals(C.Character.WOLF)){
				m_characterImg.setBackgroundResource(R.drawable.img_character_4p);
			}
		}else{
			m_characterImg.setBackgroundResource(R.drawable.img_character_1p);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.equals(m_closeBtn)){
			finish();
		}
	}



}
