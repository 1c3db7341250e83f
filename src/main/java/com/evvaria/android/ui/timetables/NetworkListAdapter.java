/*
 * Turns image-and-subtitle list items into rows, reusing recycled row views through a
 * ListItemHolder kept as the view tag. NetworkListItem rows get an icon, a red badge when an
 * update is possible, a dimmed title when expired, a spinner while installing and a size label.
 * Other items become focusable multi-line text rows with no title, image, size or spinner.
 * Welcome-screen mode, which only the first constructor can turn on, also hides the size and
 * spinner of installed networks.
 */
package com.evvaria.android.ui.timetables;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.core.NumberFormatUtils;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.ui.list.IListAdapter;
import com.evvaria.android.ui.list.ListItemAdapter;

public class NetworkListAdapter extends ArrayAdapter<ListItemWithImageAndSubtitle> implements IListAdapter<ListItemWithImageAndSubtitle> {
	
	private final int mLayoutId;
	private boolean mUseWelcomeScreenMode = false;
	
	/**
	 * Caches a row's child views so rebinding a recycled row skips findViewById; of these views,
	 * only the image view has a getter here.
	 */
	public static class ListItemHolder extends ListItemAdapter.ItemHolder{		
		private ImageView imageView;
		private TextView subtitleView;
		private ProgressBar progressSpinner;
		private TextView sizeView;
		
		public ImageView getImageView() {
			return imageView;
		}
		
	}	

	public NetworkListAdapter(Context context, int textViewResourceId, boolean useWelcomeScreenMode) {
		super(context, textViewResourceId);
		mLayoutId = textViewResourceId;
		mUseWelcomeScreenMode = useWelcomeScreenMode;
	}
	
	/**
	 * Welcome-screen mode stays off with this constructor.
	 */
	public NetworkListAdapter(Context context, NetworkListItem[] items, int layoutId) {
		super(context, layoutId, items);
		mLayoutId = layoutId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemWithImageAndSubtitle item = getItem(position);
		
		// The adapter's context must be an Activity, since its inflater is reached through a cast.
		return getItemView(item, convertView, parent, ((Activity)getContext()).getLayoutInflater());
	}

	@Override
	public View getItemView(ListItemWithImageAndSubtitle item, View convertView, ViewGroup parent, LayoutInflater inflater) {
		ListItemHolder holder = null;
		
		View view = convertView;
		if(view == null) {			
			view = inflater.inflate(mLayoutId, parent, false);
			
			holder = new ListItemHolder();			
			holder.setTitleView((TextView)view.findViewById(R.id.list_item_title));
			holder.imageView = (ImageView)view.findViewById(R.id.list_item_image);
			holder.subtitleView = (TextView)view.findViewById(R.id.list_item_subtitle);
			holder.progressSpinner = (ProgressBar)view.findViewById(R.id.network_list_item_progress_spinner);
			holder.sizeView = (TextView)view.findViewById(R.id.network_list_item_size);
			
			view.setTag(holder);
		} else {
			// A recycled view must have been inflated by this adapter, so its tag is a
			// ListItemHolder.
			holder = (ListItemHolder)view.getTag();
		}
		
		holder.getTitleView().setText(item.getTitle());
		holder.subtitleView.setText(item.getSubtitle());
		
		if(item instanceof NetworkListItem) {
			
			Context context = getContext();
			
			holder.getTitleView().setVisibility(View.VISIBLE);
			
			NetworkListItem networkItem = (NetworkListItem)item;
						
			boolean installationInProgress = networkItem.isInstallationInProgress();
			if(installationInProgress) {
				holder.progressSpinner.setVisibility(View.VISIBLE);
			} else {
				holder.progressSpinner.setVisibility(View.GONE);
			}
			
			// The title style is reset on every bind because a recycled row may still carry the
			// disabled style of an expired item.
			holder.getTitleView().setTextAppearance(context, R.style.list_item_title);
			Drawable imageDrawable = item.getImageDrawable();
			
			BitmapDrawable badgeIconDrawable = null;
			// The update badge takes precedence over expiry dimming, and neither applies while
			// installing. Example: an expired network with an update gets the badge and a normal
			// title.
			if(!installationInProgress && networkItem.isUpdatePossible()) {
				Resources resources = context.getResources();
				badgeIconDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.alert_red_1);
			} else if(!installationInProgress && networkItem.isExpired()) {
				holder.getTitleView().setTextAppearance(context, R.style.list_item_title_disabled);			
			}
			
			Drawable badgedDrawable = UiUtils.getDrawableWithBadge(imageDrawable, badgeIconDrawable, true);

			holder.imageView.setImageDrawable(badgedDrawable);
			
			// The size stays 0 while installing or without a network, which hides the size label
			// below.
			long sizeBytes = 0l;
			if(!installationInProgress) {
				Network network = networkItem.getNetwork();
				if(network != null) {
					sizeBytes = network.calculateSchedulesSize(true);	
				}			
			}
			
			if (mUseWelcomeScreenMode) {
				// In welcome-screen mode an installed network shows no size label.
				if (networkItem.isInstalled()) {
					holder.progressSpinner.setVisibility(View.GONE);
					holder.sizeView.setVisibility(View.GONE);
				} else if (sizeBytes > 0){
					String sizeLabel = NumberFormatUtils.readableFileSizeInMb(sizeBytes);
					holder.sizeView.setText(sizeLabel);
					holder.sizeView.setVisibility(View.VISIBLE);
				} else {
					holder.sizeView.setVisibility(View.GONE);
				}
			} else if(sizeBytes > 0) {
				String sizeLabel = NumberFormatUtils.readableFileSizeInMb(sizeBytes);
				holder.sizeView.setText(sizeLabel);
				holder.sizeView.setVisibility(View.VISIBLE);
			} else {
				holder.sizeView.setVisibility(View.GONE);
			}
			
			// Network rows are non-focusable with single-line subtitles; the other branch reverses
			// both, since a recycled view may come from either kind of row.
			view.setFocusable(false);
			holder.subtitleView.setSingleLine(true);
						
		} else {
			holder.getTitleView().setVisibility(View.GONE);
			holder.imageView.setImageDrawable(null);
			holder.sizeView.setVisibility(View.GONE);
			holder.progressSpinner.setVisibility(View.GONE);
			
			view.setFocusable(true);
			holder.subtitleView.setSingleLine(false);
		}		
		
		return view;
	}
}
