/*
 * Declares the single callback that delivers an HzResponse together with an int that identifies
 * the request method.
 */
package com.weldebex.android.hzconvergence.listener;

import com.weldebex.android.hzconvergence.http.HzResponse;

public interface HzOnRequestCallbackListener {

	public void onRequestCallback(HzResponse httpResponse, int method);

}
