// Stand-in for the Persian Material DateTimePicker library's TimePickerDialog, written for this
// project: only the members the app calls. A platform DialogFragment built in code: an optional title,
// two NumberPickers (tags "hour" 0..23, "minute" 0..59) and a button "تایید" (tag "ok") that calls
// the listener with the hour of day and minute, then dismisses.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class TimePickerDialog extends DialogFragment {
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener callBack;
    private int hour, minute;
    private String title;

    public static TimePickerDialog newInstance(OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callBack = callBack;
        dialog.hour = hourOfDay;
        dialog.minute = minute;
        return dialog;
    }

    public void setTitle(String title) { this.title = title; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView t = new TextView(getActivity());
            t.setText(title);
            root.addView(t);
        }
        LinearLayout row = new LinearLayout(getActivity());
        final NumberPicker h = picker(row, "hour", 23, hour);
        final NumberPicker m = picker(row, "minute", 59, minute);
        root.addView(row);
        Button ok = new Button(getActivity());
        ok.setText("تایید");
        ok.setTag("ok");
        ok.setOnClickListener(v -> {
            if (callBack != null) callBack.onTimeSet(null, h.getValue(), m.getValue());
            dismiss();
        });
        root.addView(ok);
        return root;
    }

    private NumberPicker picker(LinearLayout row, String tag, int max, int value) {
        NumberPicker p = new NumberPicker(getActivity());
        p.setTag(tag);
        p.setMinValue(0);
        p.setMaxValue(max);
        p.setValue(Math.max(0, Math.min(max, value)));
        row.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return p;
    }
}
