/*
 * Provides a list preference whose summary is the label of the selected entry, with an icon from
 * the image attribute. The summary is refreshed on view creation, on each bind and after the
 * choice dialog closes.
 */
package com.evvaria.android.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvaria.android.R;

public class CustomListPreference extends ListPreference {

	private int mImageResId;

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		if (attributeSet != null) {
			setImageAttribute(attributeSet);
		}
	}
	
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
		// getEntry returns the label matching the stored value, or null if no entry matches.
		setSummary(getEntry());
		
		ImageView imageView = (ImageView)view.findViewById(R.id.preference_icon);
		if (imageView != null) {
        	imageView.setImageResource(mImageResId);
		}
    }

	private void setImageAttribute(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomCheckBoxPreference, 0, 0);
		// An absent attribute gives -1, and onBindView passes that value to the ImageView.
		mImageResId = typedArray.getResourceId(R.styleable.CustomCheckBoxPreference_image, -1);
		typedArray.recycle();
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Calling super first lets it store a confirmed choice, so getEntry then returns the new
		// label. After a cancel it returns the old one.
		super.onDialogClosed(positiveResult);
		setSummary(getEntry());
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		setSummary(getEntry());
		return super.onCreateView(parent);
	}
}
