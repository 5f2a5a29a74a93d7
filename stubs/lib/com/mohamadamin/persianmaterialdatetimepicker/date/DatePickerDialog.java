// Stand-in for the Persian Material DateTimePicker library's DatePickerDialog, written for this
// project: only the members the app calls. A platform DialogFragment built in code: three
// NumberPickers (tags "year", "month", "day"; month shown by its Persian name) and a button "تایید"
// (tag "ok") that calls the listener with year, 0-based month and day, then dismisses.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class DatePickerDialog extends DialogFragment {
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callBack;
    private int year, month, day;
    private boolean themeDark;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setThemeDark(boolean themeDark) { this.themeDark = themeDark; }

    public boolean isThemeDark() { return themeDark; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Dark theme only greys the background in this stub, while the library recolours the whole
        // dialog.
        if (themeDark) root.setBackgroundColor(0xFF424242);
        LinearLayout row = new LinearLayout(getActivity());
        final NumberPicker y = picker(row, "year", Math.min(year, 1300), Math.max(year, 1500), year);
        final NumberPicker m = picker(row, "month", 1, 12, month + 1);
        m.setDisplayedValues(MONTHS);
        // In this stub every month offers days 1 to 31, so a day such as 31 Mehr can be returned;
        // the library's month view lists only that month's days.
        final NumberPicker d = picker(row, "day", 1, 31, day);
        root.addView(row);
        Button ok = new Button(getActivity());
        ok.setText("تایید");
        ok.setTag("ok");
        ok.setOnClickListener(v -> {
            if (callBack != null) callBack.onDateSet(this, y.getValue(), m.getValue() - 1, d.getValue());
            dismiss();
        });
        root.addView(ok);
        return root;
    }

    private NumberPicker picker(LinearLayout row, String tag, int min, int max, int value) {
        NumberPicker p = new NumberPicker(getActivity());
        p.setTag(tag);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(Math.max(min, Math.min(max, value)));
        row.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return p;
    }
}
