/*
 * Declares the callbacks that report the stages of an authentication attempt, from its start to
 * success, full connection, timeout or failure.
 */
package com.weldebex.android.hzconvergence.listener;

public interface HzOnAuthProcessListener {

	public void onAuthStart();

	public void onAuthSuccess();

	public void onAuthFullConnection();

	public void onAuthTimeout();

	public void onAuthFailure();

}
