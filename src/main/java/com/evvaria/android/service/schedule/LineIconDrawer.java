package com.evvaria.android.service.schedule;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.evvaria.android.model.BasicSchedule;

/**
 * Draws the line icons of a station from its line icon format.
 */
public interface LineIconDrawer {

    Drawable drawLineIcon(Resources resources, BasicSchedule schedule, LineManager lineManager, String lineIconFormat);
}
