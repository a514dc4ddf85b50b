/*
 * Shared constants grouped in nested classes: preference keys, app flags and popup mode values,
 * the broadcast action and extra keys for TV messages, animation aliases, device identifiers,
 * character names and page names. Port and TV_CONNECTED are not final and are shared by the whole
 * process. The device fields are filled in by DeviceChecker.
 */
package com.weldebex.android.littlepigs.Config;

import com.weldebex.android.littlepigs.Util.DeviceChecker;

public class C {
	/**
	 * Because this is not final, any code can change the port at runtime, and every later reader
	 * sees the new value.
	 */
	public static int Port=8080;
	
	public static final class pref {
		public static final String PREF_NAME = "com.weldebex.android.littlepigs";
		public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";
		public static final String TIME_TUTORIAL = "TIME_TUTORIAL";
		public static final String LAST_CONNECTIP = "LAST_CONNECTIP";
	}
	
	public static final class app{
		public static final int TERMINATE = 1000;
		/**
		 * When passed as DefaultPopUp's mode, this shows only the OK button with the terminate
		 * message.
		 */
		public static final String TERMINATED = "Terminated";
		public static final String TYPE = "type";
		public static boolean TV_CONNECTED = false;
		public static final String CONVERGENCE = "Convergence";
		public static final String PACKAGE_NAME = "com.weldebex.android.littlepigs";
		public static final String APP_NAME = "littlepigs";
		/**
		 * ERROR_403 and ERROR_UNKNOWN both make DefaultPopUp show the same 403 text; ERROR_404 has
		 * its own message.
		 */
		public static final String ERROR_403="error_403";
    	public static final String ERROR_404="error_404";
    	public static final String ERROR_UNKNOWN="error_unknown";
    	public static final String ERROR_MORE_USER="more_user";
	}
	
	public static final class Text{
		/**
		 * Broadcast action that DefaultPopUp and EndPopUp register for; TYPE and MESSAGE name the
		 * extras they read from it.
		 */
		public static final String MSG_RECIEVE 		= "com.weldebex.android.hzconvergence.MSG_RECIEVE";
		public static final String TYPE = "type";
		public static final String MESSAGE = "msg";
	}
	
	public static final class Message{
		/**
		 * Message type the popups send with HzConvergence.sendToTV, and the only type their
		 * receivers act on.
		 */
		public static final String oink = "oink";
		public static final String message = "msg";
		
	}
	
	public static final class anim{
		public static final int FADE_IN = android.R.anim.fade_in;
		public static final int FADE_OUT = android.R.anim.fade_out;
		public static final int RIGHT_IN = android.R.anim.slide_in_left;
		public static final int LEFT_OUT = android.R.anim.slide_out_right;
	}
	
	public static final class device{
		/**
		 * These fields are evaluated in declaration order the first time this nested class is
		 * used. An exception thrown inside DeviceChecker at that point fails the class's
		 * initialization.
		 */
		public static final String DEVICE_MODEL = DeviceChecker.getDeviceModel();
		public static final String DEVICE_MODEL_NAME = DeviceChecker.getDeviceModelName();
    	public static final String DEVICE_PHONE = "PHONE";
    	public static final String DEVICE_TABLET = "TABLET";
    	public static final boolean IS_MDM2_SUPPORT = DeviceChecker.isMdm2Support();
    	
    	/** Mobile */
    	public static final String SHW_M250 = "SHW-M250";
    	public static final String SHW_M305 = "SHW-M305";
    	public static final String SHW_M380 = "SHW-M380";
    	public static final String SHW_M440 = "SHW-M440";
    	public static final String SHV_E150 = "SHV-E150";
    	/**
    	 * The character fragments test DEVICE_MODEL_NAME against this value with startsWith to
    	 * decide on their top-margin adjustment.
    	 */
    	public static final String SHV_E160 = "SHV-E160";
    	public static final String SHV_E110 = "SHV-E110";
    	public static final String SHV_E120 = "SHV-E120";
    	public static final String SHV_E140 = "SHV-E140";
    	public static final String SHV_E210 = "SHV-E210";
    	public static final String YP_GB = "YP-GB";
	}
	
	public static final class Character{
		/**
		 * CharactorDialog matches its type extra against these values to pick an image.
		 */
		public static final String PIG1 = "pig1";
		public static final String PIG2 = "pig2";
		public static final String PIG3 = "pig3";
		public static final String WOLF = "wolf";
	}
	
	public static final class fragment_name{
		public static final String PAGE1 = "page1";
		public static final String PAGE2 = "page2";
		public static final String PAGE3 = "page3";
		public static final String PAGE4 = "page4";
		public static final String PAGE5 = "page5";
		public static final String PAGE6 = "page6";
		public static final String PAGE7 = "page7";
		public static final String PAGE8 = "page8";
		public static final String PAGE9 = "page9";
		public static final String PAGE10 = "page10";
		public static final String PAGE11 = "page11";
		public static final String PAGE12 = "page12";
		public static final String PAGE13 = "page13";
		public static final String PAGE14 = "page14";
		public static final String PAGE15 = "page15";
		public static final String PAGE16 = "page16";
		public static final String PAGE17 = "page17";
		public static final String PAGE18 = "page18";
		public static final String PAGE19 = "page19";
		public static final String PAGE20 = "page20";
		public static final String PAGE21 = "page21";
	}
}
