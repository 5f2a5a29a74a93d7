// Stand-in for the MaterialFilePicker library's FilePickerActivity, written for this project. Lists,
// under external storage, the files whose names match the filter (absolute paths, sorted; a few
// folder levels deep); a tap returns RESULT_OK with the path in the extra "result_file_path".
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {
    public static final String RESULT_FILE_PATH = "result_file_path";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_TITLE = "title";
    private static final int MAX_DEPTH = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) setTitle(title);
        String regex = getIntent().getStringExtra(EXTRA_FILTER);
        Pattern filter = Pattern.compile(regex != null ? regex : ".*");
        final List<String> paths = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), filter, paths, 0);
        Collections.sort(paths);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, paths.get(position)));
            finish();
        });
        setContentView(list);
    }

    private static void collect(File dir, Pattern filter, List<String> out, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                // In this stub, files more than MAX_DEPTH folder levels below storage never
                // appear, whereas the library browses folders one at a time and reaches any depth.
                if (depth < MAX_DEPTH) collect(f, filter, out, depth + 1);
            } else if (filter.matcher(f.getName()).matches()) {
                out.add(f.getAbsolutePath());
            }
        }
    }
}
