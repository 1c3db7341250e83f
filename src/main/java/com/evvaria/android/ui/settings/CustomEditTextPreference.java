/*
 * Provides an edit-text preference that shows its current text as the summary and an icon taken
 * from the image attribute. The summary is set both when the view is created and each time it is
 * bound, so a newly entered value shows on the next rebind.
 */
package com.evvaria.android.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvaria.android.R;

public class CustomEditTextPreference extends EditTextPreference {

	private int mImageResId;

	public CustomEditTextPreference(Context context) {
		super(context);
	}

	public CustomEditTextPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		if (attributeSet != null) {
			setImageAttribute(attributeSet);
		}
	}
	
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
		// Runs after super.onBindView, so the displayed summary follows the stored text.
		setSummary(getText());

		ImageView imageView = (ImageView)view.findViewById(R.id.preference_icon);
		if (imageView != null) {
        	imageView.setImageResource(mImageResId);
		}
    }

	private void setImageAttribute(AttributeSet attrs) {
		// Uses the CustomCheckBoxPreference styleable, so XML declares the same image attribute
		// for all of these preferences.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomCheckBoxPreference, 0, 0);
		mImageResId = typedArray.getResourceId(R.styleable.CustomCheckBoxPreference_image, -1);
		typedArray.recycle();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		setSummary(getText());
		return super.onCreateView(parent);
	}
}
