package com.prilelia.desktop.view.mails;

/**
 * Listener that is notified on Mail sign in.
 */
public interface SignInListener {

	/**
	 * Called on sign in.
	 */
	void onSignIn();
	
}
