/*
 * Runs a four-page character browser with previous, next and home buttons, where each page shows
 * one character fragment and plays that character's sound. The host activity must implement
 * OnBottomFragmentListener, and gets this fragment through it during setup. Lifecycle order
 * matters: onAttach stores the listener, onCreateView loads the sounds, and onActivityCreated
 * wires the buttons and shows the current page. The instance is retained, so the page number and
 * loaded sounds survive configuration changes.
 */
package com.weldebex.android.littlepigs.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.weldebex.android.littlepigs.Character.Pig1Character;
import com.weldebex.android.littlepigs.Character.Pig2Character;
import com.weldebex.android.littlepigs.Character.Pig3Character;
import com.weldebex.android.littlepigs.Character.WolfCharacter;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.Util.SoundManager;

public class CharacterFragment extends Fragment implements OnClickListener{
	
	/**
	 * Set in onAttach to the host activity, so it is non-null by the time init uses it.
	 */
	OnBottomFragmentListener mListener;
		
	private ImageButton m_prevBtn;
	private ImageButton m_nextBtn;
	private ImageButton m_homeBtn;
	
	/**
	 * Kept between 0 and 3 by onClick; these are the only pages goPage handles.
	 */
	private int m_currPage=0;
	
	private SoundManager m_soundManager;

	public interface OnBottomFragmentListener{
		public void onBottomSelected(CharacterFragment fragment);
	}
	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance){
	
		// A retained instance already holds a manager when its view is recreated, so the sounds
		// are not loaded a second time.
		if (m_soundManager == null) initSound();
		
		return inflater.inflate(R.layout.characterfragment, null);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInsanceState){
	
		super.onActivityCreated(savedInsanceState);
		// Keeps this instance and its fields across activity recreation, so m_currPage and
		// m_soundManager are not reset.
		setRetainInstance(true);
		init();
	}
	
	/**
	 * Sound ids match page numbers, because goPage plays the id equal to the page it shows.
	 */
	private void initSound() {
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());

		m_soundManager.addSound(0, R.raw.pig1);
		m_soundManager.addSound(1, R.raw.pig2);
		m_soundManager.addSound(2, R.raw.pig3);
		m_soundManager.addSound(3, R.raw.wolf);
	}
	
	@Override
	public void onDestroy() {
		// Only runs when the fragment is truly destroyed; a retained fragment skips onDestroy on
		// configuration changes, so the sounds stay loaded then.
		m_soundManager.release();
		m_soundManager = null;
		
		super.onDestroy();
	}

	private void init(){
		// Hands this fragment to the activity before the buttons are wired.
		mListener.onBottomSelected(this);
		
		// Buttons are looked up through the activity, so they must already be in its view
		// hierarchy when onActivityCreated runs.
		m_prevBtn = (ImageButton)getActivity().findViewById(R.id.prevBtn);
		m_nextBtn = (ImageButton)getActivity().findViewById(R.id.nextBtn);
		m_homeBtn = (ImageButton)getActivity().findViewById(R.id.homeBtn);
		
		m_prevBtn.setOnClickListener(this);
		m_nextBtn.setOnClickListener(this);
		m_homeBtn.setOnClickListener(this);
		
		// Shows the stored page again, so after a rotation the same character appears and its
		// sound replays.
		goPage(m_currPage);
		
		// Page 0 already hides this button inside goPage; a retained later page shows it, so the
		// user can still go back after a configuration change.
		m_prevBtn.setVisibility(m_currPage > 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onAttach(Activity activity){
		
		super.onAttach(activity);
		
		try{
			// A failed cast is thrown again with a message naming the activity, so setup fails at
			// attach time.
			mListener = (OnBottomFragmentListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnBottomFragmentListener");
		}
	}
	
	@Override
	public void onClick(View v) {

		// Both bounds are checked here; for example, next on page 3 leaves m_currPage at 3, and
		// nothing is replaced or played.
		if(v.equals(m_prevBtn)){
			if(m_currPage > 0){
				m_currPage--;
				goPage(m_currPage);
			}
		}else if(v.equals(m_nextBtn)){
			if(m_currPage < 3){
				m_currPage++;
				goPage(m_currPage);
			}
		}else if(v.equals(m_homeBtn)){
			getActivity().finish();
		}
	}
	
	private void goPage(int pageNum) {
		
		// Each case sets button visibility, plays the page's sound and replaces the mainPage
		// container with a new character fragment. Case 2 shows next again after leaving page 3,
		// and case 1 shows prev again after leaving page 0.
		switch (pageNum) {
		case 0:
			m_prevBtn.setVisibility(View.GONE);			
			m_soundManager.playSound(0);
			
			Pig1Character pig1 = Pig1Character.newInstance();
			
			FragmentTransaction fTrans = getFragmentManager().beginTransaction();
			fTrans.replace(R.id.mainPage, pig1);
			fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			fTrans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.setBreadCrumbTitle("page1")
				.commit();
			
			break;
		case 1:
			m_prevBtn.setVisibility(View.VISIBLE);			
			m_soundManager.playSound(1);

			Pig2Character pig2 = Pig2Character.newInstance();
			
			fTrans = getFragmentManager().beginTransaction();
			fTrans.replace(R.id.mainPage, pig2);
			fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			fTrans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.setBreadCrumbTitle("page2")
				.commit();
			
			break;
		case 2:
			m_nextBtn.setVisibility(View.VISIBLE);			
			m_soundManager.playSound(2);

			Pig3Character pig3 = Pig3Character.newInstance();
			
			fTrans = getFragmentManager().beginTransaction();
			fTrans.replace(R.id.mainPage, pig3);
			fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			fTrans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.setBreadCrumbTitle("page3")
				.commit();
			
			break;
		case 3:
			m_nextBtn.setVisibility(View.GONE);			
			m_soundManager.playSound(3);
			
			WolfCharacter wolf = WolfCharacter.newInstance();
			
			fTrans = getFragmentManager().beginTransaction();
			fTrans.replace(R.id.mainPage, wolf);
			fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			fTrans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.setBreadCrumbTitle("page4")
				.commit();
			
			break;
		// onClick keeps values in 0..3, so this case is reached only if another caller passes an
		// out-of-range page.
		default:
			break;
		}
	}
}
