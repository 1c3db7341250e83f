package com.albedor.android.girders.core.ui.activity;

import android.os.Bundle;

import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension to {@link BroadcastSupportActivity} that provides delegation of activity life-cycle methods 
 * to registered delegates. 
 * 
 * @see BaseActivityDelegate
 * @see BroadcastSupportActivity
 */
public class DelegatesSupportActivity extends BroadcastSupportActivity {
	

	/**
	 * Delegates are called in registration order. A delegate registered twice is called twice, and
	 * each unregister call removes one entry.
	 */
	private List<BaseActivityDelegate> delegates = new ArrayList<BaseActivityDelegate>();
		
	
	@Override
	public void activityPostCreate(Bundle savedInstanceState) {
		// Here the delegates run before super, unlike every other callback, where super runs
		// first.
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityPostCreate(savedInstanceState);
		}
		super.activityPostCreate(savedInstanceState);
	}
	
	@Override
	public void activityResume() {
		// super runs first, so application state and the activity's own receivers are in place
		// before delegates see the resume.
		super.activityResume();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityResume();
		}		
	}

	@Override
	public void activityCreate(Bundle savedInstanceState) {
		super.activityCreate(savedInstanceState);
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityCreate(savedInstanceState);
		}		
	}

	@Override
	public void activityDestroy() {
		super.activityDestroy();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityDestroy();
		}
		
		//create a copy of delegates and unregister each of them
		List<BaseActivityDelegate> delegatesCopy = new ArrayList<BaseActivityDelegate>(delegates);
		// Iterates a copy because unregisterDelegate removes from delegates; removing while
		// iterating that list would throw ConcurrentModificationException.
		for (BaseActivityDelegate delegate : delegatesCopy) {			
			unregisterDelegate(delegate);
		}
	}

	@Override
	public void activityPause() {
		// super runs first, so the activity's receivers are already unregistered when delegates
		// are paused.
		super.activityPause();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityPause();
		}		
	}

	@Override
	public void activityPostResume() {
		super.activityPostResume();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityPostResume();
		}		
	}

	@Override
	public void activityRestart() {
		super.activityRestart();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityRestart();
		}		
	}

	@Override
	public void activityStart() {
		super.activityStart();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityStart();
		}		
	}

	@Override
	public void activityStop() {
		super.activityStop();
		
		for (BaseActivityDelegate delegate : delegates) {
			delegate.activityStop();
		}		
	}
	
	
	/**
	 * Registers activity delegate. It will have its life cycle methods invoked for this object.
	 * 
	 * @param delegate the delegate to register
	 */
	public void registerDelegate(BaseActivityDelegate delegate) {
		delegates.add(delegate);		
	}
	
	/**
	 * Unregisters activity delegate.
	 * 
	 * @param delegate the delegate to unregister
	 */
	public void unregisterDelegate(BaseActivityDelegate delegate) {		
		delegates.remove(delegate);
	}

}
