// Stand-in for the Persian Material DateTimePicker library's RadialPickerLayout, written for this
// project: the app only names it as a type (TimePickerDialog's listener gets null).
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
