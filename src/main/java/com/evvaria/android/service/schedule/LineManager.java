package com.evvaria.android.service.schedule;

import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.LineInfo;

/**
 * Looks up the lines of a schedule.
 */
public interface LineManager {

    LineInfo getLineInfoByLineId(BasicSchedule schedule, String lineId);

    LineInfo getLineInfoByLineName(BasicSchedule schedule, String lineName);
}
