package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (stubs/).
 */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
