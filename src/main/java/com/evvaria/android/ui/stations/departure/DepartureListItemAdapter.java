/*
 * Builds each row of a departures list, reusing recycled rows through a view holder kept in the
 * row's tag. For every item it sets title, subtitle, line number and colors, the handicap icon,
 * the departure time and a real-time label. It then styles the row by comparing the delay-adjusted
 * departure minute with currentMinutes from the base adapter: rows already past are dimmed, and
 * the row departing in the current minute flashes with the alpha animation. Configuration switches
 * (colored line numbers, an RT label instead of the delay) and the constructor's real-time and
 * click flags choose among the variants.
 */
package com.evvaria.android.ui.stations.departure;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.ui.utils.LineUiUtils;

/**
 * Provides a custom view for list with departures times.
 */
public class DepartureListItemAdapter extends AbstractTimeListItemAdapter<DepartureListItem> {

    /**
     * When false, no real-time label is shown and a delay never turns the time yellow.
     */
    private boolean realTime;

    /**
     * Label text shown in absolute mode when the configuration asks for an RT marker instead of
     * the delay.
     */
    private static final String RT = "RT";

    /**
     * Should list items support clicking on them
     */
    private boolean notClickable = false;

    /**
     * One animation instance shared by all rows. Loading it in a field initializer works because
     * the superclass constructor has already supplied the context.
     */
    private Animation alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha);

    /**
     * doNotAllowClick switches on the explicit title and subtitle colors at the end of getView;
     * isRealTime enables the real-time label logic.
     */
    public DepartureListItemAdapter(Context context, int textViewResourceId, DepartureListItem[] objects,
            boolean timeModeRelative, boolean doNotAllowClick, boolean isRealTime) {
        super(context, textViewResourceId, objects, timeModeRelative);
        // Returns the shared animation to its start state before any row uses it.
        alphaAnimation.reset();
        this.timeModeRelative = timeModeRelative;
        this.notClickable = doNotAllowClick;
        this.realTime = isRealTime;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        Context context = getContext();

        DepartureItemHolder itemHolder;

        // A new row is inflated only when nothing can be recycled. Its holder goes into the tag so
        // later binds skip the findViewById lookups.
        if (rowView == null) {

            // The context must be an Activity, because it is cast to reach the layout inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(mLayoutId, parent, false);
            itemHolder = new DepartureItemHolder();
            itemHolder.title = (TextView) rowView.findViewById(R.id.departure_item_title);

            try {
                itemHolder.subtitle = (TextView) rowView.findViewById(R.id.departure_item_subtitle);
            } catch (NoSuchFieldError e) {
                // The subtitle id may be missing; the subtitle is then left out
            }

            itemHolder.lineNumber = (TextView) rowView.findViewById(R.id.departure_item_line_number);
            itemHolder.handicapImage = (ImageView) rowView.findViewById(R.id.departure_item_handicap_image);
            itemHolder.vehicleTypeIcon = (ImageView) rowView.findViewById(R.id.departure_item_vehicle_type_icon);
            itemHolder.departureTime = (TextView) rowView.findViewById(R.id.departure_item_departure_time);
            itemHolder.departureTimeBackground = rowView.findViewById(R.id.departure_item_departure_time_background);
            itemHolder.departureRealTimeLabel = (TextView) rowView.findViewById(R.id.departure_item_departure_realtime);
            itemHolder.departureRealTimeLayout = rowView.findViewById(R.id.departure_item_realtime_layout);
            itemHolder.departureRealTimeBackground = rowView.findViewById(R.id.departure_item_departure_realtime_background);
            rowView.setTag(itemHolder);
        } else {
            // A recycled row still shows a previous item's state, which is why every visibility,
            // style, color and animation below is set again instead of assumed.
            itemHolder = (DepartureItemHolder) rowView.getTag();
        }

        DepartureListItem departureItem = getItem(position);

        // Set title and subtitle
        itemHolder.title.setText(departureItem.getTitle());

        // The subtitle view may be absent from the layout, and every use of it checks for null.
        if (itemHolder.subtitle != null) {
            itemHolder.subtitle.setText(departureItem.getSubtitle());
        }

        // Set line number
        String line = departureItem.getLineName();

        TextView lineNumberTextView = itemHolder.lineNumber;
        lineNumberTextView.setText(line);

        // Names longer than two characters get the small style: "12" keeps the normal size, and
        // "123" is shrunk. A null line name would fail here.
        if (line.length() > 2) {
            lineNumberTextView.setTextAppearance(context, R.style.line_number_small);
        } else {
            lineNumberTextView.setTextAppearance(context, R.style.line_number_normal);
        }

        Resources resources = context.getResources();

        // The icon is updated only when the layout has one and shows it.
        if (itemHolder.vehicleTypeIcon != null && itemHolder.vehicleTypeIcon.getVisibility() == View.VISIBLE) {
            Drawable iconDrawable = LineUiUtils.getVehicleTypeIconDrawable(departureItem.getVehicleType(), context);
            itemHolder.vehicleTypeIcon.setImageDrawable(iconDrawable);
        }

        // Set line number background & color
        if (Configuration.isDeparturesColoredLineNumbers()) {
            // Set line number background color
            int bgColor = departureItem.getLineNumberBackground();
            // A pure white background gets a bordered drawable so the number stays visible.
            if (bgColor == Color.WHITE) {
                // Use background with border for white background
                itemHolder.lineNumber.setBackgroundResource(R.drawable.line_icon_background_white);
            } else {
                // Fade the color when pressed or focused
                StateListDrawable stateDrawable = new StateListDrawable();
                ColorDrawable idleColorDrawable = new ColorDrawable(bgColor);
                int green = Color.green(bgColor);
                int red = Color.red(bgColor);
                int blue = Color.blue(bgColor);
                // The pressed and focused color keeps the RGB but halves the alpha by integer
                // division, so opaque 255 becomes 127.
                int half_alpha = Color.alpha(bgColor) / 2;
                int colFaded = Color.argb(half_alpha, red, green, blue);
                ColorDrawable pressedColorDrawable = new ColorDrawable(colFaded);
                // A state list picks the first matching entry, so the empty state set must come
                // last as the fallback for idle rows.
                stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedColorDrawable);
                stateDrawable.addState(new int[] { android.R.attr.state_focused }, pressedColorDrawable);
                stateDrawable.addState(new int[] {}, idleColorDrawable);
                itemHolder.lineNumber.setBackgroundDrawable(stateDrawable);
            }

            // Set line number color
            itemHolder.lineNumber.setTextColor(departureItem.getLineNumberForeground());
        }

        // Handicap support
        final boolean handicapSupport = departureItem.isHandicap();
        itemHolder.handicapImage.setVisibility(handicapSupport ? View.VISIBLE : View.GONE);

        // Get departure time from the list item
        int departureTimeSec = departureItem.getDepartureTime();

        // Get real time difference from the list item
        int departureRealTimeDifferenceInSeconds = departureItem.getRealTimeDifferenceInSeconds();
        // Integer division truncates toward zero: 90 s gives 1, -90 s gives -1, and 59 s or -30 s
        // give 0. A small early or late deviation therefore shows as "+0'".
        int departureRealTimeDifferenceInMinutes = departureRealTimeDifferenceInSeconds / 60;

        // Add real time difference to the departure time
        int cumulativeDepartureTime = departureTimeSec + departureRealTimeDifferenceInSeconds;
        // Example: scheduled 36000 s plus 120 s of delay gives 36120 s, which is minute 602.
        int cumulativeDepartureTimeInMinutes = cumulativeDepartureTime / 60;

        // format the time to String
        String departureTimeFormattedString;
        // Absolute mode without the RT label shows the scheduled time, and the delay appears
        // separately as "+n'". In every other case the shown time already includes the delay.
        if (!timeModeRelative && !Configuration.isDeparturesDisplayRt()) {
            departureTimeFormattedString = TimeUtils.formatTime(departureTimeSec, timeModeRelative);
        } else {
            departureTimeFormattedString = TimeUtils.formatTime(cumulativeDepartureTime, timeModeRelative);
        }

        // calculate departure status flags
        final boolean departed = (this.currentMinutes > cumulativeDepartureTimeInMinutes) ? true : false;
        final boolean departedNow = (!departed) // check only if it hasn't already departed
                ? (this.currentMinutes == cumulativeDepartureTimeInMinutes) ? true : false : false;

        // set the departure time string
        itemHolder.departureTime.setText(departureTimeFormattedString);

        // Both are hidden first so a recycled row never keeps a label meant for another item.
        itemHolder.departureRealTimeLabel.setVisibility(View.GONE);
        itemHolder.departureRealTimeLayout.setVisibility(View.GONE);

        // Display real time labels
        if (this.realTime) {
            // In absolute mode, a departure with real-time data shows either the RT marker or its
            // delay in minutes.
            if (!this.timeModeRelative) {
                // Absolute time. Displaying real time only if RT exists
                if (departureItem.isRealTime()) {
                    // Set layout with realtime visible
                    itemHolder.departureRealTimeLayout.setVisibility(View.VISIBLE);
                    // Displaying RT / time difference until departure
                    itemHolder.departureRealTimeLabel.setVisibility(View.VISIBLE);
                    if (Configuration.isDeparturesDisplayRt()) {
                        itemHolder.departureRealTimeLabel.setText(RT);
                    } else {
                        // A zero delay shows "+0'" in white. Otherwise a positive value gets a "+"
                        // and a negative one already carries its minus sign, so 3 gives "+3'" in
                        // yellow and -2 gives "-2'" in yellow.
                        if (departureRealTimeDifferenceInMinutes == 0) {
                            itemHolder.departureRealTimeLabel.setText("+0'");
                            itemHolder.departureRealTimeLabel.setTextColor(resources.getColor(R.color.real_time_text_color_white));
                        } else {
                            itemHolder.departureRealTimeLabel.setText(((departureRealTimeDifferenceInMinutes >= 0)
                                    ? "+"
                                    : "")
                                    + String.valueOf(departureRealTimeDifferenceInMinutes) + "'");
                            itemHolder.departureRealTimeLabel.setTextColor(resources.getColor(R.color.real_time_text_color_yellow));
                        }
                    }
                }
            } else { // Relative time
                // In relative mode the delay is already inside the shown time, so only the
                // optional RT marker can appear.
                if (departureItem.isRealTime()) {
                    if (Configuration.isDeparturesDisplayRt()) {
                        // Set layout with realtime visible
                        itemHolder.departureRealTimeLayout.setVisibility(View.VISIBLE);
                        // Only display RT for relative time
                        itemHolder.departureRealTimeLabel.setVisibility(View.VISIBLE);
                        itemHolder.departureRealTimeLabel.setText("RT");
                    } else {
                        itemHolder.departureRealTimeLabel.setVisibility(View.GONE);
                        itemHolder.departureRealTimeLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Apply different styles to the item depending on whether it has already
        // departed or not
        itemHolder.title.setTextAppearance(context, R.style.list_item_title_departure);
        // Base styles are reapplied on every bind so a recycled row starts plain before the
        // departed or delay styling below.
        itemHolder.departureTime.setTextAppearance(context, R.style.departure_time_label);

        // Departed rows get the old-departure title and a white real-time label.
        if (departed) {
            itemHolder.title.setTextAppearance(context, R.style.list_item_title_old_departure);
            itemHolder.departureRealTimeLabel.setTextColor(resources.getColor(R.color.real_time_text_color_white));

        } else if (this.realTime && departureRealTimeDifferenceInMinutes != 0 && !Configuration.isDeparturesDisplayRt()) {
            // A pending real-time departure with a nonzero delay turns the time yellow, except
            // when RT markers replace delay values.
            itemHolder.departureTime.setTextColor(resources.getColor(R.color.real_time_text_color_yellow));
        }

        // Set background depending on whether it has already departed or not
        if (departed) {
            // The real-time background follows the time background only when the delay label is
            // visible and not replaced by RT.
            itemHolder.departureTimeBackground.setBackgroundResource(R.drawable.departure_time_background_passed);
            if (itemHolder.departureRealTimeLayout.getVisibility() == View.VISIBLE && !Configuration.isDeparturesDisplayRt()) {
                itemHolder.departureRealTimeBackground.setBackgroundResource(R.drawable.departure_time_background_passed);
            }
            // The handicap image is switched only for items that show it; others were hidden
            // above.
            if (handicapSupport) {
                itemHolder.handicapImage.setImageResource(R.drawable.handicapped_disabled);
            }
        } else {
            itemHolder.departureTimeBackground.setBackgroundResource(R.drawable.departure_time_background);
            if (itemHolder.departureRealTimeLayout.getVisibility() == View.VISIBLE && !Configuration.isDeparturesDisplayRt()) {
                itemHolder.departureRealTimeBackground.setBackgroundResource(R.drawable.departure_time_background);
            }
            if (handicapSupport) {
                itemHolder.handicapImage.setImageResource(R.drawable.handicapped);
            }

        }

        // Only the departing-now row animates, and in RT mode its time text flashes too. Other
        // rows clear any animation a recycled view might still carry.
        if (departedNow) {
            itemHolder.departureTimeBackground.startAnimation(alphaAnimation);
            if (Configuration.isDeparturesDisplayRt()) {
                itemHolder.departureTime.startAnimation(alphaAnimation);
            }

        } else {
            itemHolder.departureTimeBackground.setAnimation(null);
            if (Configuration.isDeparturesDisplayRt()) {
                itemHolder.departureTime.setAnimation(null);
            }

        }

        // With clicks disabled, title and subtitle colors are set explicitly, and the title is
        // dimmed for departed rows.
        if (notClickable) {
            if (departed) {
                itemHolder.title.setTextColor(resources.getColor(R.color.list_title_disabled_normal));
            } else {
                itemHolder.title.setTextColor(resources.getColor(R.color.list_title_normal));
            }
            if (itemHolder.subtitle != null) {
                itemHolder.subtitle.setTextColor(resources.getColor(R.color.list_subtitle_normal));
            }
        }
        return rowView;
    }

    /**
     * One holder per inflated row, kept in the row's tag for reuse.
     */
    static class DepartureItemHolder {

        private TextView title;

        private TextView subtitle;

        private TextView lineNumber;

        private ImageView handicapImage;

        private ImageView vehicleTypeIcon;

        private TextView departureTime;

        private View departureTimeBackground;

        private TextView departureRealTimeLabel;

        private View departureRealTimeLayout;

        private View departureRealTimeBackground;
    }

    /**
     * Only stores the flag; callers must call notifyDataSetChanged, as AbstractTimeActivity does,
     * to redraw rows.
     */
    @Override
    public void setTimeModeRelative(boolean timeModeRelative) {
        this.timeModeRelative = timeModeRelative;
    }

}
