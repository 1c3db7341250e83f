/*
 * Renders a chain of stops as list rows, each with a segment image, an optional line icon, a
 * title, a subtitle and an arrival time that adds the item's real-time offset to its scheduled
 * time. getView builds or reuses a row through getPearlItemView, which picks the segment image
 * with prepareAppropriateImage and greys out stops before the current station or whose adjusted
 * minute is before currentMinutes; getView then paints the background. currentStationIndex is
 * shared state: it starts at Integer.MAX_VALUE, can be set from outside, and is overwritten by
 * prepareAppropriateImage whenever a row of station type 1 is bound, so rows bound afterwards
 * compare against the new value.
 */
package com.evvaria.android.ui.stations.departure.pearlchain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.core.ui.R;
import com.evvaria.android.model.PearlChainListItem;
import com.evvaria.android.ui.stations.departure.AbstractTimeListItemAdapter;

public class PearlChainListItemAdapter extends AbstractTimeListItemAdapter<PearlChainListItem> {

    /**
     * When true, the row at getCount() - 1 gets the end-station background unless it is the
     * current station.
     */
    private boolean colorLastItem;
    /**
     * Integer.MAX_VALUE means no current station is known, so position < currentStationIndex holds
     * for every row: all rows get disabled styling and light grey segments until a type 1 row is
     * bound or the setter is called.
     */
    protected int currentStationIndex = Integer.MAX_VALUE;
    private boolean displayLineIcons = true;
    /**
     * Set once from the array length in the constructor and used to pick the end segment image.
     */
    private int lastItemIndex;

    public PearlChainListItemAdapter(final Context context, final int textViewResourceId,
                                     final PearlChainListItem[] objects, final boolean isTimeModeRelative, final boolean isRealTime) {
        super(context, textViewResourceId, objects, isTimeModeRelative);
        // The guard keeps lastItemIndex at 0 instead of -1 when the array is empty.
        if (objects.length > 0) {
            lastItemIndex = objects.length-1;
        }


    }
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final PearlChainListItem item = getItem(position);
        // getPearlItemView runs before the background check so that prepareAppropriateImage can
        // update currentStationIndex for this very row; for example, binding a type 1 row at
        // position 3 sets the index to 3, and the check below then paints the current-station
        // background.
        final View view = getPearlItemView(item, position, convertView, parent);
        final Resources res = getContext().getResources();
        final TextView pearlItemTitle = (TextView)view.findViewById(R.id.pearl_item_title);
        final TextView pearlItemSubtitle = (TextView)view.findViewById(R.id.pearl_item_subtitle);
        final TextView pearlItemTime = (TextView)view.findViewById(R.id.pearl_item_time);
        // The current station takes precedence over last-item colouring, and its text is turned
        // white for contrast against its background.
        if(position == currentStationIndex) {
            view.setBackgroundDrawable(res.getDrawable(R.drawable.pearl_chain_current_station_background));
            final int whiteColor = res.getColor(android.R.color.white);
            pearlItemTitle.setTextColor(whiteColor);
            pearlItemSubtitle.setTextColor(whiteColor);
            pearlItemTime.setTextColor(whiteColor);
        }
        else if (colorLastItem && position == (getCount() - 1)) {
            view.setBackgroundColor(res.getColor(R.color.pearl_chain_end_station_background_normal));
        }
        else {
            // The transparent background is set explicitly so a recycled row does not keep the
            // coloured background of another position.
            view.setBackgroundColor(res.getColor(android.R.color.transparent));
        }
        return view;
    }

    @Override
    public void setTimeModeRelative(boolean timeModeRelative) {
        // Only stores the flag; nothing is redrawn here, so the new format shows as rows are next
        // bound.
        this.timeModeRelative = timeModeRelative;
    }

    private View getPearlItemView(final PearlChainListItem item, final int itemPosition, final View convertView,
                                  final ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when no convertView is supplied; the context is cast to Activity,
        // so the adapter must be built with an Activity context.
        if (null == view) {
            final LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.list_item_pearl_chain, parent, false);
        }

        final TextView pearlItemTitle = (TextView)view.findViewById(R.id.pearl_item_title);
        final TextView pearlItemSubtitle = (TextView)view.findViewById(R.id.pearl_item_subtitle);
        final TextView pearlItemTime = (TextView)view.findViewById(R.id.pearl_item_time);
        final ImageView pearlItemLineImage = (ImageView)view.findViewById(R.id.pearl_item_line_image);
        final ImageView pearlItemLineNumberImage = (ImageView)view.findViewById(R.id.pearl_item_line_number_image);
        final int itemStationType = item.getStationType();
        final int arrivalTime = item.getArrivalTime();
        final int realTimeDifference = item.getRealTimeDifferenceInSeconds();
        // Example: an arrival of 36000 s with a +120 s real-time difference gives 36120 s, which
        // is 602 minutes after integer division; that minute count is compared with currentMinutes
        // below.
        final int cumulativeArrivalTime = arrivalTime + realTimeDifference;
        final int cumulativeArrivalTimeInMinutes = cumulativeArrivalTime / 60;
        final String arrivalTimeString = TimeUtils.formatTime(cumulativeArrivalTime, timeModeRelative);

        // Called for every bound row, so binding can move currentStationIndex as a side effect.
        pearlItemLineImage.setImageResource(
                prepareAppropriateImage(itemStationType, itemPosition,currentMinutes,cumulativeArrivalTime));

        if (displayLineIcons) {
            pearlItemLineNumberImage.setImageDrawable(item.getImageDrawable());
        }
        pearlItemTime.setText(arrivalTimeString);
        pearlItemTitle.setText(item.getTitle());
        final String subtitle = item.getSubtitle();
        pearlItemSubtitle.setText(subtitle);
        // Reset because a recycled view may still carry the current station's white text.
        pearlItemSubtitle.setTextAppearance(getContext(), R.style.list_item_subtitle);
        // A null or empty subtitle hides the view entirely so the title can use the space.
        if (TextUtils.isEmpty(subtitle)) {
            pearlItemSubtitle.setVisibility(View.GONE);
        }
        else {
            pearlItemSubtitle.setVisibility(View.VISIBLE);
        }

        // Stops before the current station and stops whose adjusted minute has passed get the same
        // disabled styles; for example, with currentMinutes 605 a stop at 602 minutes is disabled
        // even after the current station.
        if (itemPosition < currentStationIndex) {
            pearlItemTime.setTextAppearance(getContext(), R.style.pearl_item_arrival_time_disabled);
            pearlItemTitle.setTextAppearance(getContext(), R.style.list_item_title_disabled_pearl_chain);
        }
        else if (cumulativeArrivalTimeInMinutes < currentMinutes) {
            pearlItemTime.setTextAppearance(getContext(), R.style.pearl_item_arrival_time_disabled);
            pearlItemTitle.setTextAppearance(getContext(), R.style.list_item_title_disabled_pearl_chain);
        } else {
            pearlItemTime.setTextAppearance(getContext(), R.style.pearl_item_arrival_time);
            pearlItemTitle.setTextAppearance(getContext(), R.style.list_item_title);
        }

        // this station is the current station
        if (itemStationType == 1) {
            pearlItemTitle.setTextAppearance(getContext(), R.style.pearl_current_item_title);
        }

        return view;
    }

    /**
     * Picks the segment drawable for a row. Position 0 gets a "begin" image and index lastItemIndex gets
     * the end image. A stop of type 1 is remembered as the current station, which decides whether
     * later rows get the light grey or the grey segment.
     */
    private int prepareAppropriateImage(final int stationType,final int itemPosition, final int currentMinutes, final int cumulativeArrivalTime) {
        int lineImage;
        // The type check comes before the position checks, so a current station at lastItemIndex
        // gets linecurrent, not lineend.
        if (stationType == 1) {
            currentStationIndex = itemPosition;
            if(itemPosition==0) {
                lineImage = R.drawable.linecurrentbegin;
            }
            else {
                lineImage = R.drawable.linecurrent;
            }
        } else {
            if (itemPosition == 0) {
                lineImage = R.drawable.linelightgreybegin;
            }
            else  {
                if (itemPosition == lastItemIndex){
                    lineImage = R.drawable.lineend;
                } else {
                    // Example: with currentStationIndex 4 and lastItemIndex 9, row 2 gets
                    // linelightgrey, row 6 gets linegrey and row 9 gets lineend.
                    if(itemPosition < currentStationIndex ) {
                        lineImage = R.drawable.linelightgrey;
                    }

                    else {
                        lineImage = R.drawable.linegrey;

                    }
                }
            }
        }
        return lineImage;
    }

    public void setColorLastItem(final boolean colorLastItem) {
        this.colorLastItem = colorLastItem;
    }

    public void setCurrentStationIndex(final int currentStationIndex) {
        // The value holds only until a type 1 row is bound, which overwrites it.
        this.currentStationIndex = currentStationIndex;
    }

    public void setDisplayLineIcons(final boolean displayLineIcons) {
        // Affects only rows bound after the call.
        this.displayLineIcons = displayLineIcons;
    }

}
