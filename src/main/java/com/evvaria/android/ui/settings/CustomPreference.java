/*
 * Provides a plain preference that shows an icon taken from the image attribute in its row's
 * preference_icon view. The summary is set again on view creation and on every bind.
 */
package com.evvaria.android.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvaria.android.R;

public class CustomPreference extends Preference {

	/**
	 * Resource id read from XML: 0 without attributes, -1 when the attribute is missing.
	 */
	private int mImageResId;

	public CustomPreference(Context context) {
		super(context);
	}

	public CustomPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		if (attributeSet != null) {
			setImageAttribute(attributeSet);
		}
	}
	
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
		setSummary(getSummary());
		
		ImageView imageView = (ImageView)view.findViewById(R.id.preference_icon);
		if (imageView != null) {
        	imageView.setImageResource(mImageResId);
		}
    }

	/**
	 * Reads the image attribute under the shared CustomCheckBoxPreference styleable and releases
	 * the array.
	 */
	private void setImageAttribute(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomCheckBoxPreference, 0, 0);
		mImageResId = typedArray.getResourceId(R.styleable.CustomCheckBoxPreference_image, -1);
		typedArray.recycle();
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		setSummary(getSummary());
		return super.onCreateView(parent);
	}
}
