/*
 * Shows the lines serving one station and returns the line the user taps to the caller. The
 * station id comes from the launching intent; on each resume the connection delegate runs unless
 * an empty list is already loaded, and once it reports a connection the lines are fetched on the
 * app dispatcher. A successful fetch fills the adapter and hides the progress bar and any error
 * message, a failed fetch layers an error message over the layout, and a missing connection opens
 * a retry dialog. Tapping a row sets the result to that line and finishes.
 */
package com.evvaria.android.ui.lines;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.line.LineServiceWithNetworking;
import com.evvaria.android.line.model.Line;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.MessageUtils;
import com.evvaria.android.ui.base.NetworkConnectionAwareDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinesListActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener, NetworkConnectionAwareDelegate.NetworkConnectionListener {

    /**
     * Intent extra with the id of the station whose lines are loaded.
     */
    public static final String EXTRA_STATION = "station";
    /**
     * Result extra that holds the selected Line.
     */
    public static final String EXTRA_LINE = "lineSelected";

    private final static Logger logger = LoggerFactory.getLogger("LinesListActivity");

    private LineServiceWithNetworking lineServiceWithNetworking;
    private NetworkConnectionAwareDelegate networkConnectionAwareDelegate;

    private LinearLayout progressBar;
    private ListView linesListView;

    private String stationId;

    /**
     * The last loaded result; null until the first successful load.
     */
    private List<Line> lines;

    /**
     * The error message layered over the layout by the last failed load; null while none is shown.
     */
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lines_list);
        setTitle(R.string.line);

        // Null when the extra is absent; loadLines then yields an empty list without making a
        // request.
        stationId = getIntent().getStringExtra(EXTRA_STATION);
        lineServiceWithNetworking = App.getInstance().getLineServiceWithNetworking();
        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        linesListView = (ListView) findViewById(R.id.linesListView);
        networkConnectionAwareDelegate = new NetworkConnectionAwareDelegate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLineList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the delegate run started from onResume.
        networkConnectionAwareDelegate.stop();
    }

    private void updateLineList() {
        // Trace: on the first resume lines is null, so the connection check runs and leads to
        // loadLines; after a load with lines, every resume checks and fetches again; only an empty
        // result, as from a missing station id, is shown again directly without a new request.
        if (lines == null || !lines.isEmpty()) {
            networkConnectionAwareDelegate.run();
        } else {
            setupListView();
        }
    }

    private void setupListView() {
        // Null entries are dropped and logged, so the adapter gets only non-null lines; three
        // lines with one null give a two-row list.
        ImmutableList.Builder<Line> objectBuilder = ImmutableList.builder();
        for (Line line : lines) {
            if (line != null) {
                objectBuilder.add(line);
            } else {
                logger.error("Null line: {}", line);
            }
        }
        ImmutableList<Line> finalLines = objectBuilder.build();
        // This local array shadows the field of the same name; the field keeps the unfiltered
        // list.
        Line[] lines = finalLines.toArray(new Line[finalLines.size()]);

        LineAdapter adapter = new LineAdapter(this, lines, R.layout.list_item_with_image);
        linesListView.setAdapter(adapter);
        linesListView.setOnItemClickListener(this);
        progressBar.setVisibility(View.GONE);
        // A list that loads after a failure removes the error message left over the layout.
        removeErrorView();

    }

    private void loadLines() {
        App.getInstance().getDispatcher()
                .execute(new Callable<List<Line>>() {
                    @Override
                    public List<Line> call() throws Exception {
                        List<Line> data;

                        // Without a station id no request is made and the result is an empty list.
                        if (!Strings.isNullOrEmpty(stationId)) {
                            ConnectionResponseWithData<List<Line>> responseWithData =
                                    lineServiceWithNetworking.getLinesByStation(stationId);
                            data = responseWithData.getData();
                            if (data == null) {
                                // A failed request or an unreadable answer goes to onFailure.
                                throw new IllegalStateException("No lines for station " + stationId);
                            }
                        } else {
                            logger.warn("Field station id is null or empty");
                            data = new ArrayList<>();
                        }

                        return data;
                    }
                })
                .resultTo(new FutureCallback<List<Line>>() {
                    @Override
                    public void onSuccess(List<Line> result) {
                        lines = result;
                        setupListView();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        logger.error("Error loading lines data", t);
                        showListEmptyMessage();
                    }
                });
    }

    private void showListEmptyMessage() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its size comes only from the layout params passed to
        // addContentView.
        View emptyView = inflater.inflate(R.layout.list_item_empty, null, false);
        TextView emptyMessageTextView = (TextView) emptyView.findViewById(R.id.list_item_title);
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(false);
        emptyMessageTextView.setText("Error loading lines, check your internet connection");
        // The message view is layered over the existing layout and fills it, in place of the
        // message of an earlier failure.
        removeErrorView();
        errorView = emptyView;
        addContentView(emptyView, new
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
    }

    private void removeErrorView() {
        if (errorView != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
            errorView = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the adapter, not the lines field, so the position matches the
        // filtered list without nulls.
        Line line = (Line) parent.getAdapter().getItem(position);
        returnResultAndFinish(line);
    }

    /**
     * A null line gives RESULT_CANCELED with no data; otherwise RESULT_OK with the line under
     * EXTRA_LINE.
     */
    private void returnResultAndFinish(Line line) {
        if (line != null) {
            final Intent data = new Intent();
            data.putExtra(EXTRA_LINE, line);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onConnectionEstablished() {
        loadLines();
    }

    @Override
    public void onConnectionFailed() {
        MessageUtils.showErrorDialogWithClickListener(this, ConnectionUtils.getNoConnectionMessage(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the neutral button, labelled retry, dismisses the dialog and runs
                        // the connection check again; other buttons are not handled here.
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            dialog.dismiss();
                            networkConnectionAwareDelegate.run();
                        }
                    }
                },
                R.string.retry
        );
    }
}
