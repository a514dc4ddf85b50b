/*
 * Classifies the running device by the prefix of Build.MODEL and, from that class, the matched
 * prefix and the SDK level, decides whether MDM is supported. getDeviceModel and
 * getDeviceModelName are separate prefix lookups, and isMdm2Support combines their results. Any
 * unlisted model counts as a phone with an empty name.
 */
package com.weldebex.android.littlepigs.Util;

import android.os.Build;
import android.util.Log;

public class DeviceChecker {
	public static final String TAG = "DeviceChecker";

	
	// 모델명 접두어로 폰/태블릿 구분 (목록에 없는 단말은 PHONE)
	public static String getDeviceModel() {
		String strdevice = android.os.Build.MODEL;
		// This default also covers a null model, so the result is always PHONE or TABLET.
		String model = "PHONE";		
		if(strdevice != null) {
			if (strdevice.startsWith("SHV-E110")) model = "PHONE";
			else if (strdevice.startsWith("SHV-E120")) model = "PHONE";
			else if (strdevice.startsWith("SHV-E160")) model = "PHONE";
			else if (strdevice.startsWith("SHV-E210")) model = "PHONE";
			else if (strdevice.startsWith("SHW-M440")) model = "PHONE";
			else if (strdevice.startsWith("SHW-M250")) model = "PHONE";
			else if (strdevice.startsWith("YP-GB")) model = "PHONE";

			else if (strdevice.startsWith("SHW-M380")) model = "TABLET";
			else if (strdevice.startsWith("SHW-M305")) model = "TABLET";
			else if (strdevice.startsWith("SHV-E140")) model = "TABLET";
			else if (strdevice.startsWith("SHV-E150")) model = "TABLET";
		}
			
		return model;
	}
	
	/**
	 * Returns the listed prefix that the model starts with, so SHW-M380K gives SHW-M380; SHW-M440
	 * is reported as SHV-E210, and unlisted or null models give an empty string.
	 */
	public static String getDeviceModelName() {
		String strdevice = android.os.Build.MODEL;
		String modelname = "";	
		
		if(strdevice != null) {
			if (strdevice.startsWith("SHV-E110")) modelname = "SHV-E110";
			else if (strdevice.startsWith("SHV-E120")) modelname = "SHV-E120";
			else if (strdevice.startsWith("SHV-E140")) modelname = "SHV-E140";
			else if (strdevice.startsWith("SHV-E150")) modelname = "SHV-E150";
			else if (strdevice.startsWith("SHV-E160")) modelname = "SHV-E160";
			else if (strdevice.startsWith("SHV-E210")) modelname = "SHV-E210";
			else if (strdevice.startsWith("SHW-M440")) modelname = "SHV-E210";
			else if (strdevice.startsWith("SHW-M250")) modelname = "SHW-M250";

			else if (strdevice.startsWith("SHW-M380")) modelname = "SHW-M380";
			else if (strdevice.startsWith("SHW-M305")) modelname = "SHW-M305";
			else if (strdevice.startsWith("YP-GB")) modelname = "YP-GB";
		}
			
		return modelname;
	}
	
	// MDM 지원 단말 체크를 위한 메소드
	public static boolean isMdm2Support() {
		// getDeviceModel returns only TABLET or PHONE, so one of the branches below always
		// replaces this starting value.
		boolean Result = true;
		final int iSdk = Build.VERSION.SDK_INT;
		final String strmodel = getDeviceModelName();
		final String model = getDeviceModel();
		
		Log.e(TAG, "iSdk = " + iSdk + " , strmodel = " + strmodel + " , model = " + model);	
		
		if (model != null) {
			if (model.equals("TABLET")) {
				// These two tablet names pass at any SDK level; other tablets need Ice Cream
				// Sandwich (API 14) or later.
				if (strmodel!= null && (strmodel.equals("SHV-E140") || strmodel.equals("SHV-E150")) ) {
					Result = true;
					Log.e(TAG, "tab8.9, tab7.7 result = true");
				}
				else if (iSdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Result = false;
					Log.e(TAG, "tablet result = false");
				}
				else {
					Result = true;
					Log.e(TAG, "tablet result = true");
				}			
			}
			else if (model.equals("PHONE"))	{
				// The same rule applies to phones, with SHV-E160 exempt; an unlisted device
				// (PHONE, name "") is unsupported on SDK 13 and supported on SDK 14.
				if (strmodel != null && strmodel.equals("SHV-E160")) {
					Result = true;
					Log.e(TAG, "note result = true");
				}
				else if (iSdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Result = false;
					Log.e(TAG, "phone result = false");
				}
				else {
					Result = true;
					Log.e(TAG, "phone result = true");
				}
			}
		}
		Log.e(TAG, "RESULT = " + Result);	
		return Result;
	}
}
