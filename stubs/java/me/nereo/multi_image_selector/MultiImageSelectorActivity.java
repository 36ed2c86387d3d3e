/*
 * Stand-in for the MultiImageSelector library's picker screen (the library is not served).
 * Lists the images in the media store and under external storage (newest first), with a camera
 * row first when asked; returns RESULT_OK with the chosen paths under "select_result".
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovo.fac.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class MultiImageSelectorActivity extends Activity {

    private static final int REQUEST_CAMERA = 100;
    private static final int MAX_DEPTH = 4;
    private static final int MAX_FILES = 500;

    private final ArrayList<String> images = new ArrayList<>();
    private boolean showCamera;
    private int maxCount;
    private int mode;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity_picker);
        showCamera = getIntent().getBooleanExtra(MultiImageSelector.EXTRA_SHOW_CAMERA, true);
        maxCount = Math.max(1, getIntent().getIntExtra(MultiImageSelector.EXTRA_SELECT_COUNT, 9));
        mode = getIntent().getIntExtra(MultiImageSelector.EXTRA_SELECT_MODE, MultiImageSelector.MODE_MULTI);

        images.addAll(findImages());
        ArrayList<String> rows = new ArrayList<>();
        if (showCamera) {
            rows.add(getString(R.string.mis_camera));
        }
        for (String path : images) {
            rows.add(new File(path).getName());
        }
        boolean multi = mode == MultiImageSelector.MODE_MULTI;
        listView = (ListView) findViewById(R.id.mis_list);
        listView.setEmptyView(findViewById(R.id.mis_empty));
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        // Rows are bare file names in a plain list. There are no thumbnails, grid or folder
        // switcher as in the MultiImageSelector library's picker.
        listView.setAdapter(new ArrayAdapter<>(this, multi
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });

        Button done = (Button) findViewById(R.id.mis_done);
        done.setVisibility(multi ? View.VISIBLE : View.GONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> chosen = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; checked != null && i < checked.size(); i++) {
                    int index = checked.keyAt(i) - (showCamera ? 1 : 0);
                    if (checked.valueAt(i) && index >= 0) {
                        chosen.add(images.get(index));
                    }
                }
                if (chosen.isEmpty()) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    finishWith(chosen);
                }
            }
        });
        ((TextView) findViewById(R.id.mis_hint)).setText(getString(R.string.mis_hint, maxCount));
    }

    private void onRowClick(int position) {
        if (showCamera && position == 0) {
            listView.setItemChecked(0, false);
            try {
                // The intent carries no output file, so the camera app returns only a small
                // preview bitmap, which onActivityResult saves. The library's picker passes an
                // output file and gets the full-size photo.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.mis_no_camera, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String path = images.get(position - (showCamera ? 1 : 0));
        if (mode == MultiImageSelector.MODE_SINGLE) {
            ArrayList<String> chosen = new ArrayList<>();
            chosen.add(path);
            finishWith(chosen);
        } else if (listView.getCheckedItemCount() > maxCount) {
            listView.setItemChecked(position, false);
            Toast.makeText(this, getString(R.string.mis_hint, maxCount), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        // Without an output file the camera app returns a small bitmap under "data".
        Object picture = data.getExtras().get("data");
        if (!(picture instanceof Bitmap)) {
            return;
        }
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(file.getAbsolutePath());
        finishWith(chosen);
    }

    private void finishWith(ArrayList<String> paths) {
        Intent result = new Intent();
        result.putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    private ArrayList<String> findImages() {
        Set<String> found = new LinkedHashSet<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            while (cursor != null && cursor.moveToNext() && found.size() < MAX_FILES) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    found.add(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Besides the media store, this stub walks external storage itself, skipping hidden
        // folders and stopping at MAX_DEPTH levels and MAX_FILES paths in all. The library lists
        // images from the media store alone, with no such limit.
        scan(Environment.getExternalStorageDirectory(), 0, found);
        ArrayList<String> list = new ArrayList<>(found);
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(new File(b).lastModified(), new File(a).lastModified());
            }
        });
        return list;
    }

    private static void scan(File dir, int depth, Set<String> found) {
        File[] files = dir == null || depth > MAX_DEPTH ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (found.size() >= MAX_FILES) {
                return;
            }
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isDirectory() && !name.startsWith(".")) {
                scan(file, depth + 1, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp")) {
                found.add(file.getAbsolutePath());
            }
        }
    }
}
