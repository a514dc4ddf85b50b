package com.weldebex.android.hzconvergence.http;

/**
 * Shared REST settings; ConvergenceManager.connect sets the widget id that every URL template
 * fills in.
 */
public class HzRestConfig {
	/**
	 * Static and mutable, so one value is shared by every client in the process.
	 */
	public static String REST_WIDGET_ID = "";
}
