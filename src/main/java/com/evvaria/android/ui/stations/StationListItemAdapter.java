/*
 * Extends the image-and-subtitle list adapter to draw a line icon on each station row. After the
 * base class binds the row, the item's line icon description is used as a key into this adapter's
 * cache. On a cache miss, the app's line icon drawer renders the drawable from the item's schedule
 * and the line manager. The cache is emptied whenever it grows past 300 entries.
 */
package com.evvaria.android.ui.stations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvaria.android.App;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.list.ListItemWithImageAndSubtitleAdapter;

import java.util.HashMap;
import java.util.Map;

public class StationListItemAdapter extends ListItemWithImageAndSubtitleAdapter {

    /**
     * Keyed by the line icon description and shared by every row of this adapter instance only.
     */
    private Map<String, Drawable> lineIconCache = new HashMap<String, Drawable>();

    public StationListItemAdapter(final Context context, final int resource) {
        super(context, resource);
    }

    public StationListItemAdapter(final Context context, final StationListItem[] itemArray, final int resource) {
        super(context, itemArray, resource);
    }

    @Override
    public View getItemView(final ListItemWithImageAndSubtitle itemData, final View itemView, final ViewGroup parent, final LayoutInflater inflater) {
        final View view = super.getItemView(itemData, itemView, parent, inflater);
        // Every item must be a StationListItem, because this cast throws otherwise.
        final StationListItem stationListItem = (StationListItem) itemData;
        String lineIconFilename = stationListItem.getLineIconDescription();
        // Rows without a description keep whatever image the base class bound.
        if (lineIconFilename != null) {
            Drawable iconDrawable = lineIconCache.get(lineIconFilename);
            if (iconDrawable == null) {
                final Context context = getContext();
                final Resources resources = context.getResources();
                final Schedule schedule = (Schedule) stationListItem.getSchedule();
                iconDrawable = App.getInstance().getLineIconDrawer().drawLineIcon(resources, schedule, App.getInstance().getLineManager(), lineIconFilename);
                lineIconCache.put(lineIconFilename, iconDrawable);
                // The check runs after put, so the 301st distinct key clears the whole cache. The
                // icon just drawn is cleared too, but it is still used for this row.
                if (lineIconCache.size() > 300) {
                    lineIconCache.clear();
                }
            }
            // The tag is the holder the base class stored on the row view.
            ListItemHolderWithImage stationListItemHolder = (ListItemHolderWithImage) view.getTag();
            stationListItemHolder.getImageView().setImageDrawable(iconDrawable);
        }
        return view;
    }
}
