/*
 * Runs the bottom control bar of a paged story and keeps it in step with messages passing both
 * ways. Taps go out through HzConvergence.sendToTV with type "oink", and a broadcast receiver
 * registered for the MSG_RECIEVE action applies incoming messages to the page shown in
 * R.id.mainPage and to the button states. Prev, next and the script buttons change nothing
 * locally, while the sound and text buttons toggle their own selection at once. The flags m_bSound
 * and m_bScript let one sound or script request go out, then block repeats until an incoming voice
 * or script-number message clears them. Incoming end, pause and terminate messages open popup
 * activities whose results finish this activity or return to StartPage, and because the instance
 * is retained, the sound manager and flags survive a configuration change while the page index is
 * reread from StoryMain.
 */
package com.weldebex.android.littlepigs.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.weldebex.android.littlepigs.Config.C;
import com.weldebex.android.littlepigs.Dialog.DefaultPopUp;
import com.weldebex.android.littlepigs.Dialog.EndPopUp;
import com.weldebex.android.littlepigs.HzConvergence.HzConvergence;
import com.weldebex.android.littlepigs.R;
import com.weldebex.android.littlepigs.StartPage;
import com.weldebex.android.littlepigs.Story.Page1;
import com.weldebex.android.littlepigs.Story.Page10;
import com.weldebex.android.littlepigs.Story.Page11;
import com.weldebex.android.littlepigs.Story.Page12;
import com.weldebex.android.littlepigs.Story.Page13;
import com.weldebex.android.littlepigs.Story.Page14;
import com.weldebex.android.littlepigs.Story.Page15;
import com.weldebex.android.littlepigs.Story.Page16;
import com.weldebex.android.littlepigs.Story.Page17;
import com.weldebex.android.littlepigs.Story.Page18;
import com.weldebex.android.littlepigs.Story.Page19;
import com.weldebex.android.littlepigs.Story.Page2;
import com.weldebex.android.littlepigs.Story.Page3;
import com.weldebex.android.littlepigs.Story.Page4;
import com.weldebex.android.littlepigs.Story.Page5;
import com.weldebex.android.littlepigs.Story.Page6;
import com.weldebex.android.littlepigs.Story.Page7;
import com.weldebex.android.littlepigs.Story.Page8;
import com.weldebex.android.littlepigs.Story.Page9;
import com.weldebex.android.littlepigs.StoryMain;
import com.weldebex.android.littlepigs.Tutorial;
import com.weldebex.android.littlepigs.Util.SoundManager;

/**
 * Needs a host activity that implements OnBottomFragmentListener, which onAttach checks, and a
 * layout holding every view id that init looks up.
 */
public class MainFragment extends Fragment implements View.OnClickListener{
	
	private static String TAG = "MainFragment";
	/**
	 * Bottom bar controls and the script background, found through the activity in init; they are
	 * null until onActivityCreated has run.
	 */
	private ImageButton m_prevBtn, m_nextBtn, m_soundBtn, m_textBtn, m_script3Btn, m_script2Btn, m_script1Btn;
	private ImageView m_script;
	/**
	 * Zero-based index of the shown page, 0 to 18 for Page1 to Page19; goPage turns it into a
	 * fragment.
	 */
	private int m_currPage = 0;
	private SoundManager m_soundManager;
	/**
	 * m_bSound and m_bScript are set by a sound or script button tap and cleared only by incoming
	 * voice or script-number messages, so at most one such request goes out before a reply;
	 * m_bScriptOn gates whether length and script-number messages are applied, and it starts
	 * false.
	 */
	private boolean m_bSound = false, m_bScript = false, m_bScriptOn = false;

	/**
	 * Set in onAttach to the host activity; init calls it before looking up any view.
	 */
	OnBottomFragmentListener mListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so layout params from the container are not applied to the
		// root view.
		return inflater.inflate(R.layout.bottomfragment, null);
	}

	/**
	 * Implemented by the host activity, which receives this fragment each time init runs, that is,
	 * once per activity creation.
	 */
	public interface OnBottomFragmentListener {
		public void onBottomSelected(MainFragment f);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Keeps this instance, and so m_soundManager and the flags, across configuration changes;
		// onActivityCreated still runs for each new activity, so the steps below repeat.
		setRetainInstance(true);

		// Reread on every activity creation, so any page index held by a retained instance is
		// replaced here.
		m_currPage = StoryMain.getPageNum();		
		// Skipped when a retained instance still holds its manager; onDestroy nulls it, so a new
		// instance builds one.
		if (m_soundManager == null) initSound();
		init();
		
		// insert api for listening
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.weldebex.android.hzconvergence.MSG_RECIEVE");
		// Registered on the activity, so every registration here is paired with the unregister in
		// onDestroyView.
		getActivity().registerReceiver(mReceiver, intentFilter);
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs only when the fragment itself is destroyed, not on a retained configuration change,
		// which is why onActivityCreated can reuse the manager.
		m_soundManager.release();
		m_soundManager = null;
	}
	
	@Override
	public void onDestroyView() {
		// remove listening from the activity that onActivityCreated registered with; a retained
		// fragment registers again with the next one
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sound id 0 is the click that onClick plays on every tap.
	 */
	private void initSound()
	{
		m_soundManager = new SoundManager();
		m_soundManager.initSounds(getActivity().getApplicationContext());
		m_soundManager.addSound(0, R.raw.button);		
	}
	
	/**
	 * Hands itself to the listener, looks up the views through the activity, so their ids must be
	 * unique across its whole view tree, makes this fragment every button's click handler, and
	 * shows the current page.
	 */
	private void init() {
		mListener.onBottomSelected(this);
		
		m_prevBtn = (ImageButton)getActivity().findViewById(R.id.prevBtn);
		m_nextBtn = (ImageButton)getActivity().findViewById(R.id.nextBtn);
		m_soundBtn = (ImageButton)getActivity().findViewById(R.id.soundBtn);
		m_textBtn = (ImageButton)getActivity().findViewById(R.id.textBtn);
		m_script1Btn = (ImageButton)getActivity().findViewById(R.id.script1Btn);
		m_script2Btn = (ImageButton)getActivity().findViewById(R.id.script2Btn);
		m_script3Btn = (ImageButton)getActivity().findViewById(R.id.script3Btn);
		m_script = (ImageView)getActivity().findViewById(R.id.script_bg);

		m_prevBtn.setOnClickListener(this);
		m_nextBtn.setOnClickListener(this);		
		m_soundBtn.setOnClickListener(this);
		m_textBtn.setOnClickListener(this);
		m_script1Btn.setOnClickListener(this);
		m_script2Btn.setOnClickListener(this);
		m_script3Btn.setOnClickListener(this);

		// Both start selected, which onClick reads as on: the first tap on either sends voice_off
		// or script_off.
		m_soundBtn.setSelected(true);
		m_textBtn.setSelected(true);
	
		goPage(m_currPage);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that lacks the interface fails at attach time with a named message, rather than
		// at the first mListener call in init.
		try {
			mListener = (OnBottomFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBottomFragmentListener");
		}
	}
	
	/**
	 * Handles page-jump messages that carry a one-based number after five leading characters:
	 * "page_12" leaves "12", so index 11 and Page12 are shown. Messages of five characters or
	 * fewer, or with a tail that is not a number such as "page_prev", leave the page as it is.
	 */
	private void parsePage (String page) {
		if (page.length() <= 5) {
			return;
		}
		String s = page.substring(5);
		int pageNum;
		try {
			pageNum = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return;
		}
		// Converts the one-based number in the message to the zero-based index that goPage and
		// m_currPage use.
		pageNum = pageNum - 1;		 
		m_currPage = pageNum;
		goPage(pageNum);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 3 is the end popup opened for the_end; RESULT_OK from it finishes the story
		// activity, and any other result leaves it open.
		if (requestCode == 3) {
			if(resultCode==getActivity().RESULT_OK){
				getActivity().finish();
			}
		}
		else if (requestCode ==1) { 
			if(resultCode==getActivity().RESULT_OK){ 
				getActivity().finish();
			} 
		} 
		else if (requestCode == C.app.TERMINATE) { 			
				Intent mainIntent = new Intent(getActivity().getApplicationContext(), StartPage.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.putExtra("finish_flag", 1);
				startActivity(mainIntent);				
				getActivity().finish();			
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Every tap plays the click first, including taps that the flags below then ignore.
		m_soundManager.playSound(0);
		
		// Prev and next only send a request; the page changes when the receiver gets page_prev or
		// page_next.
		if (v.equals(m_prevBtn)) {
			HzConvergence.sendToTV("oink", "page_prev");
		} else if (v.equals(m_nextBtn)) {
			HzConvergence.sendToTV("oink", "page_next");			
		} else if (v.equals(m_soundBtn)) {
			// While m_bSound is set, taps send nothing and keep the button as it is. Example: a
			// tap while selected deselects it, sends voice_off and sets the flag; a second tap
			// before a voice message arrives does nothing.
			if (m_bSound == false) {
				if (m_soundBtn.isSelected()) {
					m_soundBtn.setSelected(false);
					HzConvergence.sendToTV("oink", "voice_off");
				} else {  
					m_soundBtn.setSelected(true);
					HzConvergence.sendToTV("oink", "voice_on");
				}				
			} 
			m_bSound = true;
			
		} else if (v.equals(m_textBtn)) {
			// The text button has no latch and toggles at once; turning it off also hides the
			// script buttons and background, while turning it on only sets m_bScriptOn, and the
			// buttons appear when a length message arrives.
			if (m_textBtn.isSelected()) {
				m_bScriptOn = false;
				m_textBtn.setSelected(false);
				HzConvergence.sendToTV("oink", "script_off");				
				m_script1Btn.setVisibility(View.GONE);
				m_script2Btn.setVisibility(View.GONE);
				m_script3Btn.setVisibility(View.GONE);
				m_script.setVisibility(View.GONE);				
			} else {
				m_bScriptOn = true;
				m_textBtn.setSelected(true);
				HzConvergence.sendToTV("oink", "script_on");			
			}
		} else if (v.equals(m_script1Btn)) {
			// One latch is shared by all three script buttons: after any of them sends, none sends
			// again until a script-number message clears m_bScript. Which button is selected is
			// left to parseScript.
			if (m_bScript == false) {
				HzConvergence.sendToTV("oink", "script_1");	
			}
			m_bScript = true;
			
		} else if (v.equals(m_script2Btn)) {
			if (m_bScript == false) {
				HzConvergence.sendToTV("oink", "script_2");		
			}
			m_bScript = true;
			
		} else if (v.equals(m_script3Btn)) {
			if (m_bScript == false) {
				HzConvergence.sendToTV("oink", "script_3");		
			}
			m_bScript = true;
			
		}
		
	}
	
	/**
	 * TV messages can turn the page while the story is in the background, after its state is
	 * saved, so the page transactions allow state loss.
	 */
	private void goPage(int page) {
		// Index 0 to 18 maps to Page1 to Page19, and each case replaces whatever sits in
		// R.id.mainPage with a fresh instance. There is no default case, so any other index
		// changes nothing, and no transaction is added to the back stack, so Back does not step
		// through pages.
		switch (page) {
		case 0: { 		
			Page1 df = Page1.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			// The standard close transition is set together with slide animations for the incoming
			// and outgoing page.
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page1").commitAllowingStateLoss();
			break;
		}
		case 1: {
			Page2 df = Page2.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page2").commitAllowingStateLoss();
			break;
		}
		case 2: {
			Page3 df = Page3.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page3").commitAllowingStateLoss();
			break;
		}
		case 3: {  
			Page4 df = Page4.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page4").commitAllowingStateLoss();
			break;
		}
		case 4: {
			Page5 df = Page5.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page5").commitAllowingStateLoss();
			break;
		}
		case 5: {
			Page6 df = Page6.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page6").commitAllowingStateLoss();
			break;
		}
		case 6: {
			Page7 df = Page7.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page7").commitAllowingStateLoss();
			break;
		}
		case 7: {
			Page8 df = Page8.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page8").commitAllowingStateLoss();
			break;
		}
		case 8: {
			Page9 df = Page9.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page9").commitAllowingStateLoss();
			break;
		}
		case 9: {
			Page10 df = Page10.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page10").commitAllowingStateLoss();
			break;
		}
		case 10: {
			Page11 df = Page11.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page11").commitAllowingStateLoss();
			break;
		}
		case 11: {
			Page12 df = Page12.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page12").commitAllowingStateLoss();
			break;
		}
		case 12: {
			Page13 df = Page13.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page13").commitAllowingStateLoss();
			break;
		}
		case 13: {
			Page14 df = Page14.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page14").commitAllowingStateLoss();
			break;
		}
		case 14: {
			Page15 df = Page15.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page15").commitAllowingStateLoss();
			break;
		}
		case 15: {
			Page16 df = Page16.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page16").commitAllowingStateLoss();
			break;
		}
		case 16: {
			Page17 df = Page17.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page17").commitAllowingStateLoss();
			break;
		}
		case 17: {
			Page18 df = Page18.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page18").commitAllowingStateLoss();
			break;
		}

		case 18: {
			Page19 df = Page19.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.mainPage, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.setCustomAnimations(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right
					).setBreadCrumbTitle("page19").commitAllowingStateLoss();
			break;
		}
		}
	}
	
	/**
	 * Selects one of the three script buttons from the number after seven leading characters:
	 * "script_2" selects the second. Numbers other than 1 to 3 select the first; a message shorter
	 * than seven characters or with a tail that is not a number throws, the exception is
	 * swallowed, and the selection stays as it was.
	 */
	private void parseScript (String script) {
		try {
			String s = script.substring(7); 
			int num = Integer.parseInt(s);
			switch (num) {
			case 1: {
				m_script1Btn.setSelected(true);
				m_script2Btn.setSelected(false);
				m_script3Btn.setSelected(false);				
				break;
			}
			case 2: {
				m_script1Btn.setSelected(false);
				m_script2Btn.setSelected(true);
				m_script3Btn.setSelected(false);				
				break;
			}
			case 3: {
				m_script1Btn.setSelected(false);
				m_script2Btn.setSelected(false);
				m_script3Btn.setSelected(true);			
				break;
			}
			default: {
				m_script1Btn.setSelected(true);
				m_script2Btn.setSelected(false);
				m_script3Btn.setSelected(false);				
				break;
			}
			}
		} catch (Exception e) {}		
	} 
	
	/**
	 * Shows the script background before parsing, so it appears even when parsing then fails. The
	 * number after seven leading characters sets how many script buttons show: "length_2" shows
	 * the first two and hides the third, while 3 or any other number shows all three.
	 */
	private void parseLength (String script) {
		m_script.setVisibility(View.VISIBLE);
		try {
			String s = script.substring(7); 
			int num = Integer.parseInt(s);
			switch (num) {
			case 1: {
				m_script1Btn.setVisibility(View.VISIBLE);
				m_script2Btn.setVisibility(View.GONE);
				m_script3Btn.setVisibility(View.GONE);
				break;
			}
			case 2: {
				m_script1Btn.setVisibility(View.VISIBLE);
				m_script2Btn.setVisibility(View.VISIBLE);
				m_script3Btn.setVisibility(View.GONE);
				break;
			}
			case 3: {
				m_script1Btn.setVisibility(View.VISIBLE);
				m_script2Btn.setVisibility(View.VISIBLE);
				m_script3Btn.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				m_script1Btn.setVisibility(View.VISIBLE);
				m_script2Btn.setVisibility(View.VISIBLE);
				m_script3Btn.setVisibility(View.VISIBLE);
				break;
			}
			}
		} catch (Exception e) {}
	}
		
	/**
	 * Opens DefaultPopUp in Terminated mode under request code C.app.TERMINATE; onActivityResult
	 * then goes back to StartPage whatever the popup returns.
	 */
	private void closePopup () {		
		Intent i = new Intent(getActivity().getApplicationContext(), DefaultPopUp.class);
		i.putExtra("mode", "Terminated");
		startActivityForResult(i, C.app.TERMINATE);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Applies incoming messages; a broadcast missing either the type or the msg extra is dropped.
	 * Type oink drives the pages and the bar, type Convergence handles termination, and any other
	 * type is ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context con, Intent intent) {
			
			if(intent.getAction().equals("com.weldebex.android.hzconvergence.MSG_RECIEVE")) {
				
				String type = intent.getStringExtra("type");
				String message = intent.getStringExtra("msg");

				Log.e(TAG, "MainFragment BroadcastReceiver  type  " + type);
				Log.e(TAG, "MainFragment BroadcastReceiver  message  " + message);
				
				if (type == null || message == null) {
					return;
				}
				
				if (type.equals("oink")) {
					
					// page_prev and page_next are matched before the general page prefix; without
					// that order, parsePage would take "prev" as the number, fail to parse it and
					// do nothing.
					if (message.equals("page_prev")) {
						// Stops at index 0 and at 18, the first and last of goPage's 19 pages, so
						// a step past either end is ignored.
						if (m_currPage > 0) {
							m_currPage--;
							goPage(m_currPage);							
						}
					}
					else if (message.equals("page_next")) {
						if (m_currPage < 18) {
							m_currPage++;
							goPage(m_currPage);
						}
					}
					else if (message.equals("the_end")) { 
						
						Intent i = new Intent(getActivity().getApplicationContext(), EndPopUp.class); 
						i.putExtra("mode", "end");
						// Request code 3 sends this popup's result to the first branch of
						// onActivityResult.
						startActivityForResult(i, 3);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								
					} else if (message.equals("popup")) {
						
						Intent i = new Intent(getActivity().getApplicationContext(), DefaultPopUp.class);
						i.putExtra("mode", "pause");
						// Request code 1: RESULT_OK from the pause popup finishes the activity.
						startActivityForResult(i, 1);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						
					} else if (message.equals("guide_on")) {		
						Intent i = new Intent(getActivity().getApplicationContext(), Tutorial.class);
						// Started without asking for a result, so closing the tutorial just
						// returns to this screen.
						startActivity(i);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);											
					} else if (message.startsWith("page")) {
						parsePage(message);
					} else if (message.startsWith("voice")) {
						// Any voice message clears the latch set by the sound button; only the
						// exact text voice_on selects the button, and every other voice message
						// deselects it.
						m_bSound = false;
						if (message.equals("voice_on")) {
							m_soundBtn.setSelected(true);							
						} else {
							m_soundBtn.setSelected(false);
						}						
					}  else if (message.startsWith("length")) {
						
						Log.d(TAG, "m_bScriptOn length " + m_bScriptOn);
						
						// Ignored while m_bScriptOn is false, so the script buttons stay hidden
						// after script_off.
						if (m_bScriptOn) {
							parseLength(message);
						} 
					}	
					else if (message.startsWith("script")) {
						// script_on and script_off leave m_bScript as it is; only the other script
						// messages, such as script_2, clear it.
						if (message.equals("script_on")) {
							m_bScriptOn = true;
							m_textBtn.setSelected(true);
						} else if (message.equals("script_off")) {
							m_bScriptOn = false;
							m_textBtn.setSelected(false);
							m_script1Btn.setVisibility(View.GONE);
							m_script2Btn.setVisibility(View.GONE);
							m_script3Btn.setVisibility(View.GONE);
							m_script.setVisibility(View.GONE);
						} 
						else {		
							Log.d(TAG, "m_bScriptOn script_num " + m_bScriptOn );
							// Cleared even while m_bScriptOn is false, so the script buttons can
							// send again while the script display is off.
							m_bScript = false;
							if (m_bScriptOn) {
								parseScript(message);
							}
						}
					}
				} else if (type.equals("Convergence")) {
					// Any other Convergence message is ignored.
					if(message.equals("Terminated")) {
						closePopup();
					}
				}
			}	
		}
	};
}
