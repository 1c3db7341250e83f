/*
 * Shows one onboarding page. newInstance packs the title, background color, text and image ids
 * into the argument bundle, and onCreate reads them back into fields. onCreateView then applies
 * each of them to the inflated layout.
 */
package com.evvaria.android.ui.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.R;

/** This Fragment represents one page of the onboarding process. */
public class OnboardingFragment extends Fragment {
	/**
	 * newInstance and onCreate share these bundle keys, so both must use the same key for each
	 * value.
	 */
	private static final String EXTRA_COLOR = "colorForBackground";
	private static final String EXTRA_IMAGE = "imageResource";
	private static final String EXTRA_TEXT_RESOURCE = "textResource";
	private static final String EXTRA_TITLE = "screenTitle";

	private int color;
	private int image;
	private int text;
	private int title;

	public OnboardingFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are null unless setArguments was called, so the fragment must be created
		// through newInstance.
		Bundle arguments = getArguments();
		color = arguments.getInt(EXTRA_COLOR);
		text = arguments.getInt(EXTRA_TEXT_RESOURCE);
		image = arguments.getInt(EXTRA_IMAGE);
		title = arguments.getInt(EXTRA_TITLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.partial_onboarding_prototype, null);

		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		TextView textView = (TextView)view.findViewById(R.id.text);
		TextView textViewTitle = (TextView)view.findViewById(R.id.textTitle);

		// A value of -1 marks a field as absent and leaves the layout's default for that view.
		if (text != -1) {
			textView.setText(text);
		}
		if (image != -1) {
			imageView.setBackgroundResource(image);
		}
		if (color != -1) {
			view.setBackgroundColor(color);
		}
		if (title != -1) {
			textViewTitle.setText(title);
		}

		return view;
	}

	/** Creates a new OnboardingFragment. */
	public static OnboardingFragment newInstance(int title, int color, int pageTextId, int pageImageId) {

		Bundle args = new Bundle();
		args.putInt(EXTRA_COLOR, color);
		args.putInt(EXTRA_TEXT_RESOURCE, pageTextId);
		args.putInt(EXTRA_IMAGE, pageImageId);
		args.putInt(EXTRA_TITLE, title);

		OnboardingFragment fragment = new OnboardingFragment();
		// Values passed as arguments, rather than through a constructor, are kept by the framework
		// and survive the fragment being recreated.
		fragment.setArguments(args);

		return fragment;
	}

}
