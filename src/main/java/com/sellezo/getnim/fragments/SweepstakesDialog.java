/*
 * Shows the sweepstakes schedule from three long arguments: the drawing timestamp, the drawing
 * interval and the ticket time. A drawing interval exactly equal to Constants.A_DAY is shown as a
 * clock time taken from the timestamp. Any other interval, and the ticket time, are shown as
 * readable durations through Time.
 */
package com.sellezo.getnim.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.getnimapp.getnim.R;
import com.sellezo.getnim.utils.Constants;
import com.sellezo.getnim.utils.Time;

import java.util.Date;

public class SweepstakesDialog extends DialogFragment {

    public static final String TAG = "SweepstakesDialog";

    /**
     * All three are read in getData; Bundle.getLong gives 0 for a key that is absent.
     */
    private long drawingTimestamp;
    private long drawingTime;
    private long ticketTime;

    private TextView mTvDrawings;
    private TextView mTvDrawingTime;
    private TextView mTvTicketTime;
    private Button mBtOk;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.dialog_sweepstakes, container, false);

        // Must run before initViews, which formats these values.
        getData();
        initViews(view);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the content view is set, which requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void getData() {
        Bundle args = getArguments();
        drawingTimestamp = args.getLong(Constants.DRAWING_TIMESTAMP);
        drawingTime = args.getLong(Constants.DRAWING_TIME);
        ticketTime = args.getLong(Constants.TICKET_TIME);
    }

    private void initViews(View v) {
        mBtOk = v.findViewById(R.id.btn_ok);
        mTvDrawings = v.findViewById(R.id.tv_drawings);
        mTvDrawingTime = v.findViewById(R.id.tv_drawing_time);
        mTvTicketTime = v.findViewById(R.id.tv_ticket_time);

        // Drawing.
        // Daily drawings show the time of day, others the interval.
        if (drawingTime == Constants.A_DAY) {
            mTvDrawings.setText("Drawings are everyday at");
            mTvDrawingTime.setText(DateFormat.getTimeFormat(getActivity()).format(new Date(drawingTimestamp)));
        } else {
            mTvDrawings.setText("Drawings are every");
            mTvDrawingTime.setText(Time.millisToReadableTimeString(getActivity(), drawingTime));
        }
        // Ticket.
        mTvTicketTime.setText(Time.millisToReadableTimeString(getActivity(), ticketTime));

        mBtOk.setOnClickListener(view -> dismiss());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
