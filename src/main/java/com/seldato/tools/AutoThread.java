/*
 * Thread that keeps calling one Runnable in a loop until disableAutoThread is called. The
 * constructor switches the flag on, so start() begins looping at once. A null target ends run
 * without doing anything.
 */
package com.seldato.tools;

public class AutoThread extends Thread{
	public Runnable mTarget;
	public boolean mIsAutoThreadOn;
	
	public AutoThread(Runnable target) {
		super(target);
		mTarget = target;
		enableAutoThread();
	}

	public synchronized void enableAutoThread(){
		mIsAutoThreadOn = true;
	}
	
	public synchronized void disableAutoThread(){
		mIsAutoThreadOn = false;
	}
	
	public void run() {
		// The loop checks the flag only between runs, so disabling it lets the current run finish
		// first.
		if(mTarget != null){
			
			// run the target repeatedly until disabled, ignoring its failures
			while (mIsAutoThreadOn) {
				try {
					mTarget.run();
				} catch (Exception e) {
					
				}
			}
		}
	};
}
