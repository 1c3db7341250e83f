/*
 * Logs each lifecycle callback of a support list fragment under a tag supplied by the subclass,
 * then defers to ListFragment. While the view is created, it finds the default empty-text view,
 * first by its internal id and then through the list view, and restyles it. A flag set in
 * onDestroyView and cleared in onViewCreated lets callers ask whether the view can still be
 * touched. startActivity routes intents through ExtendingSupportActivity so that an "Extended"
 * activity class is used when one exists.
 */
package com.evvaria.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvaria.android.R;

public abstract class LoggingListFragment extends ListFragment {

	// id of the empty view created by the support ListFragment
	private static final int INTERNAL_EMPTY_ID = 0x00ff0001;

	public abstract String getLogTag();

	/**
	 * Assigned during field initialization, so getLogTag is called before any subclass constructor
	 * body runs; the PlaceholderFragment implementation returns a literal.
	 */
	private String logTag = getLogTag();

	boolean viewDestroyed = false;

	private TextView emptyView;


	@Override
	public void onAttach(Activity activity) {
		Log.i(logTag, "onAttach("+activity.getClass().getSimpleName()+")");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(logTag, "onCreateView()");
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Must run after super.onCreateView, because the default layout holding this id is only
		// built there.
		View possibleEmptyView = view.findViewById(INTERNAL_EMPTY_ID);

		if (possibleEmptyView instanceof TextView) {
			emptyView = (TextView) possibleEmptyView;
		}

		// Falls back to the empty view registered on the list when the internal id did not yield a
		// TextView.
		if (emptyView == null) {
			possibleEmptyView = getListView().getEmptyView();
			if (possibleEmptyView instanceof TextView) {
				emptyView = (TextView) possibleEmptyView;
			}
		}
		
		// Styling is skipped when neither lookup found a TextView, and getEmptyView then returns
		// null.
		if (emptyView != null) {
			emptyView.setTextColor(getActivity().getResources().getColor(R.color.list_subtitle_normal));
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}

		return view;
	}


	protected TextView getEmptyView() {
		return emptyView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(logTag, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);
		viewDestroyed = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(logTag, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.i(logTag, "onStart()");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(logTag, "onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(logTag, "onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(logTag, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.i(logTag, "onDestroyView()");
		viewDestroyed = true;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.i(logTag, "onDestroy()");
		super.onDestroy();
	}

	public boolean isViewDestroyed() {
		// Also true once the fragment has no host activity, so callers should check this before
		// touching views in late callbacks.
		return viewDestroyed || getActivity()==null;
	}
	
	@Override
	public void startActivity(Intent intent) {
		// The host activity is the context used to build the replacement ComponentName.
		ExtendingSupportActivity.changeIntentClassWithExtendedIfAny(getActivity(), intent);
		super.startActivity(intent);
	}
	
}
