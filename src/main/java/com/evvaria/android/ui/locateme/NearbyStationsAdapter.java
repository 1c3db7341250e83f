/*
 * Renders nearby stations as rows with a title, subtitle, image and rounded distance in meters,
 * and passes taps on a row's distance area to the ShowOnMapClickListener given at construction.
 * Row views are reused, with their child views cached in a holder stored as the view's tag, so
 * every field is set again on each bind.
 */
package com.evvaria.android.ui.locateme;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.evvaria.android.R;
import com.evvaria.android.model.NearbyStationListItem;

import java.util.ArrayList;
import java.util.Arrays;

public class NearbyStationsAdapter extends ArrayAdapter<NearbyStationListItem> {
    /**
     * Row layout, inflated once for each new row view.
     */
    protected final int mLayoutId;
    private final ShowOnMapClickListener showOnMapClickListener;

    public NearbyStationsAdapter(Context context, int layoutId, NearbyStationListItem[] items, ShowOnMapClickListener showOnMapClickListener) {
        // A list that can change, so a nearby fix can replace the items
        super(context, layoutId, new ArrayList<>(Arrays.asList(items)));
        // A null listener throws at construction instead of on the first tap.
        Preconditions.checkNotNull(showOnMapClickListener);

        this.mLayoutId = layoutId;
        this.showOnMapClickListener = showOnMapClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        NearbyStationHolder holder;
        if (view == null) {
            // The context must be an Activity, because its layout inflater is used here.
            view = ((Activity) getContext()).getLayoutInflater().inflate(mLayoutId, parent, false);
            holder = new NearbyStationHolder();
            holder.title = (TextView) view.findViewById(R.id.list_item_title);
            holder.subTitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            holder.lineNumber = (ImageView) view.findViewById(R.id.list_item_image);
            holder.distance = (TextView) view.findViewById(R.id.list_item_distance);
            holder.distanceLayout = view.findViewById(R.id.nearby_list_item_distance_layout);
            view.setTag(holder);
        } else {
            holder = (NearbyStationHolder) view.getTag();
        }

        final NearbyStationListItem item = getItem(position);

        holder.title.setText(item.getTitle());
        holder.subTitle.setText(item.getSubtitle());
        // A rounded distance of 120 is shown as "120 m".
        holder.distance.setText(String.format("%s m", item.getDistanceRounded()));

        // A new listener is set on every bind, so a reused row opens the station now shown in it,
        // not the one it showed before.
        holder.distanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMapClickListener.onShowOnMapClick(item);
            }
        });

        View parentView = (View) holder.distance.getParent();

        // Stores the row position as the tag of the distance view's parent.
        parentView.setTag(Integer.valueOf(position));

        // A drawable takes priority over a resource id, and a resource id of 0 counts as no image.
        boolean imageSet = false;
        Drawable imageDrawable = item.getImageDrawable();
        if (imageDrawable != null) {
            holder.lineNumber.setImageDrawable(imageDrawable);

            imageSet = true;
        } else {
            int imageResourceId = item.getImageResourceId();
            if (imageResourceId != 0) {
                holder.lineNumber.setImageResource(imageResourceId);

                imageSet = true;
            }
        }
        if (!imageSet) {
            // Clears the image so a reused row does not keep the previous station's image.
            holder.lineNumber.setImageDrawable(null);
        }

        return view;
    }

    /**
     * Caches a row's child views so findViewById runs only once, when the row is inflated.
     */
    static class NearbyStationHolder {
        private TextView title;
        private TextView subTitle;
        private ImageView lineNumber;
        private TextView distance;
        private View distanceLayout;
    }
}
