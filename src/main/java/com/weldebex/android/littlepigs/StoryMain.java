/*
 * Hosts the story screen, keeping the current page index in a static field set from the "pageNum"
 * extra that other code reads through getPageNum. Back is redirected to the TV as a pop-up request
 * instead of closing the screen.
 */
package com.weldebex.android.littlepigs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.weldebex.android.littlepigs.Fragment.MainFragment;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;

public class StoryMain extends FragmentActivity implements MainFragment.OnBottomFragmentListener{

	/**
	 * Static so fragments can read the page without an activity reference; it lasts across
	 * instances.
	 */
	public static int m_pageNum=0; 
	
	MainFragment m_BottomFragment;
	
	_Bottonfragment m_bottmFragment;
	
	public static class _Bottonfragment extends MainFragment {
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storymain);
		
		m_pageNum = getIntent().getIntExtra("pageNum", 0);
	}

	@Override
	public void onBottomSelected(MainFragment fm) {

	}


	public static int getPageNum(){
		
		// Clamps to 0 to 18 and stores the clamped value, so an extra of 25 becomes 18 and -3
		// becomes 0.
		if(m_pageNum>18){
			m_pageNum=18;
		}
		
		if(m_pageNum<0){
			m_pageNum=0;
		}
		
		return m_pageNum;
	}
	
	@Override
	public void onBackPressed() {
		fragmentStackpop();
	}
	
	public void fragmentStackpop(){
		// Sends the TV a pop-up request instead of closing the screen.
		HzConvergence.sendToTV("oink", "popup");
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only a RESULT_OK from request 0 closes the story.
		if(requestCode==0&&resultCode==RESULT_OK){
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
