/*
 * Shows a short toast with the given text on the given context.
 */
package com.weldebex.android.littlepigs.Util;

import android.content.Context;
import android.widget.Toast;

public class Util {
	public static void showToast(Context con, String s) {
		Toast.makeText(con, s, Toast.LENGTH_SHORT).show();
	}
}
