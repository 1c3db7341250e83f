/*
 * Provides a switch preference with an extra icon whose drawable resource comes from a custom
 * image attribute in XML. The constructors that take attributes read that resource id. onBindView
 * then puts it into the row's preference_icon ImageView when the layout has one.
 */
package com.evvaria.android.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evvaria.android.R;

public class CustomCheckBoxPreference extends SwitchPreference {

	/**
	 * Stays 0 when built with the one-argument constructor or with null attributes. It is -1 when
	 * the attribute is absent from XML.
	 */
	private int mImageResId;

	public CustomCheckBoxPreference(Context context) {
		super(context);
	}

	public CustomCheckBoxPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		if (attributeSet != null) {
			setImageAttribute(attributeSet);
		}
	}
	
	public CustomCheckBoxPreference(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		if (attributeSet != null) {
			setImageAttribute(attributeSet);
		}
	}
	
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
		ImageView imageView = (ImageView)view.findViewById(R.id.preference_icon);
		if (imageView != null) {
        	imageView.setImageResource(mImageResId);
		}
    }

	private void setImageAttribute(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomCheckBoxPreference, 0, 0);
		mImageResId = typedArray.getResourceId(R.styleable.CustomCheckBoxPreference_image, -1);
		// After recycle the TypedArray must not be read, so the id is copied into the field first.
		typedArray.recycle();
	}
}
