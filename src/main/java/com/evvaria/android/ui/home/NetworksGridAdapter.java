/*
 * Builds the card views for a grid of network list items. getView ignores convertView and calls
 * the static getNetworkItem, which inflates a fresh card on every call and fills in the title and
 * subtitle. For a NetworkListItem it also sets the progress spinner, the title style and the image
 * with an optional update badge. Other items get a hidden title, no image and a focusable card.
 * Every card carries its item as the view tag plus the shared click listener, so one listener can
 * tell which item was tapped by reading the tag.
 */
package com.evvaria.android.ui.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.model.ListItemWithImageAndSubtitle;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.ui.base.ArrayAdapter;
import com.evvaria.android.ui.timetables.NetworkListItem;

import java.util.ArrayList;
import java.util.List;

public class NetworksGridAdapter extends ArrayAdapter<ListItemWithImageAndSubtitle> {
    private View.OnClickListener onItemClickListener;

    public NetworksGridAdapter(Context context, List<ListItemWithImageAndSubtitle> networks, View.OnClickListener onItemClickListener) {
        // A null list is swapped for an empty one, so the superclass always receives a non-null
        // list.
        super(context, 0, networks == null ? new ArrayList<ListItemWithImageAndSubtitle>() : networks);
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view recycling: each position inflates a new card, so scrolling cost grows with item
        // count.
        return getNetworkItem(getContext(), getItem(position), onItemClickListener);
    }

    /**
     * Depends on no adapter state, only on its arguments; listItem must be non-null because its
     * title is read straight away.
     */
    public static View getNetworkItem(Context context, ListItemWithImageAndSubtitle listItem, View.OnClickListener onClickListener) {
        View navView = View.inflate(context, R.layout.card_item_network, null);

        TextView titleView = ((TextView) navView.findViewById(R.id.list_item_title));
        titleView.setText(listItem.getTitle());
        TextView subtitleView = ((TextView) navView.findViewById(R.id.list_item_subtitle));
        subtitleView.setText(listItem.getSubtitle());

        ImageView imageView = ((ImageView) navView.findViewById(R.id.list_item_image));

        ProgressBar progressSpinner = (ProgressBar) navView.findViewById(R.id.network_list_item_progress_spinner);
        if (listItem instanceof NetworkListItem) {
            titleView.setVisibility(View.VISIBLE);
            NetworkListItem item = (NetworkListItem) listItem;
            
            boolean installationInProgress = item.isInstallationInProgress();
            if (installationInProgress) {
                progressSpinner.setVisibility(View.VISIBLE);
            } else {
                progressSpinner.setVisibility(View.GONE);
            }

            titleView.setTextAppearance(context, R.style.list_item_title);

            Drawable imageDrawable = listItem.getImageDrawable();

            Drawable badgeDrawable = null;
            // The update badge has priority over the expired style, and neither applies while
            // installing. For example, an item that is both updatable and expired gets the red
            // badge but keeps the normal title style.
            if(!installationInProgress && item.isUpdatePossible()) {
                Resources res = context.getResources();
                Drawable drawable = res.getDrawable(R.drawable.alert_red_1);
                badgeDrawable = (BitmapDrawable) drawable;
            } else if (!installationInProgress && item.isExpired()) {
                titleView.setTextAppearance(context, R.style.list_item_title_disabled);
            }

            // badgeDrawable is null unless the update case matched above.
            Drawable newDrawable = UiUtils.getDrawableWithBadge(imageDrawable, badgeDrawable, true);
            imageView.setImageDrawable(newDrawable);

            // Schedule sizes are recalculated only when no installation is running for this item.
            if (!installationInProgress) {
                Network network = item.getNetwork();
                if(network != null){
                    network.calculateSchedulesSize(true);
                }
            }

            // Installed wins over installing: an item flagged as both ends up with the spinner
            // hidden.
            if (item.isInstalled()) {
                progressSpinner.setVisibility(View.GONE);
            }

            navView.setFocusable(false);
        } else {
            titleView.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
            progressSpinner.setVisibility(View.GONE);

            navView.setFocusable(true);
        }

        navView.setOnClickListener(onClickListener);
        // The click listener reads this tag back to find the tapped item.
        navView.setTag(listItem);

        View containerInCard = navView.findViewById(R.id.container_in_card);
        // Ripple backgrounds need API 21 (Lollipop); older devices get the plain selector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Ripple effect
            containerInCard.setBackgroundResource(R.drawable.ripple_background);
        } else {
            // Default selector on older versions
            containerInCard.setBackgroundResource(R.drawable.default_list_selector);
        }

        return navView;
    }




}
