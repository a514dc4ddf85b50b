/*
 * Declares the callbacks for a disconnection, given a uuid and a service-drop flag, and for the
 * two ways authentication can exit.
 */
package com.weldebex.android.hzconvergence.listener;

public interface HzOnFailureListener {

	public void onDisconnection(String uuid, boolean bServiceDrop);
	
	public void onAuthExitForDeletion();
	
	public void onAuthExitForDenial();

}
