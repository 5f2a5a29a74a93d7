// Stand-in for the MaterialFilePicker library's MaterialFilePicker, written for this project: only the
// members the app calls. start() opens FilePickerActivity for a result.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private Pattern filter;
    private String title;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public MaterialFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Without withActivity this stub fails on the null activity, whereas the library checks first
     * and throws its own RuntimeException.
     */
    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        if (filter != null) intent.putExtra(FilePickerActivity.EXTRA_FILTER, filter.pattern());
        intent.putExtra(FilePickerActivity.EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
