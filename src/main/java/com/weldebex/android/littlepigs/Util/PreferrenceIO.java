/*
 * Reads and writes single string and boolean values in one private SharedPreferences file named
 * after the app package, keyed by the caller's type string. Each save commits synchronously before
 * returning, so a later load sees the new value.
 */
package com.weldebex.android.littlepigs.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferrenceIO {		
	public static void savePreferenceString (Context ctx, final String type, final String Data)	{
		SharedPreferences pref = ctx.getSharedPreferences("com.weldebex.android.littlepigs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(type, Data);
		editor.commit();
	}
	
	public static String loadPreferenceString (Context ctx, final String type)	{
		SharedPreferences pref = ctx.getSharedPreferences("com.weldebex.android.littlepigs", Context.MODE_PRIVATE);
		// Returns null when the key was never saved.
		return pref.getString(type, null);
	}
	
	public static void savePreferenceBoolean (Context ctx, final String type, final boolean bool)	{
		SharedPreferences pref = ctx.getSharedPreferences("com.weldebex.android.littlepigs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(type, bool);
		editor.commit();
	}
	
	public static boolean loadPreferenceBoolean (Context ctx, final String type)	{
		SharedPreferences pref = ctx.getSharedPreferences("com.weldebex.android.littlepigs", Context.MODE_PRIVATE);
		// A missing key reads as false, so an unset flag looks the same as a saved false.
		return pref.getBoolean(type, false);
	}
}
