/*
 * Lists the device's images in a grid and lets the user toggle images up to a limit. The choice is
 * returned as LocalMedia under "outputList". loadImages fills imagePaths once in onCreate, and the
 * item listener toggles paths in selectedPaths. After each change the adapter and the done text
 * redraw from that list.
 */
package com.renvevik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvevik.android.R;
import com.renvevik.android.entry.LocalMedia;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从手机图片中选择, 最多3张(减去已选的"extra_already_num"张), 结果"outputList"
 */
@ContentView(R.layout.image_selector)
public class ImageSelectorActivity extends BaseActivity {
    /**
     * Also the default limit of ImagePreviewActivity.
     */
    public static final int MAX_SELECT_NUM = 3;
    @ViewInject(R.id.selector_grid)
    private GridView imageGrid;
    @ViewInject(R.id.selector_done)
    private TextView doneText;
    private List<String> imagePaths = new ArrayList<>();
    private List<String> selectedPaths = new ArrayList<>();
    private int maxSelectNum;
    private ImageAdapter imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With one image already chosen, the limit is 2; with three or more it is zero or less, so
        // every new pick is refused.
        maxSelectNum = MAX_SELECT_NUM - getIntent().getIntExtra("extra_already_num", 0);
        loadImages();
        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imagePaths.get(position);
                if (selectedPaths.contains(path)) {
                    // Removes by value, since path is a String and not an index.
                    selectedPaths.remove(path);
                } else if (selectedPaths.size() >= maxSelectNum) {
                    showToast("最多可选择" + maxSelectNum + "张图片");
                } else {
                    selectedPaths.add(path);
                }
                // Redraws every cell so each check box matches selectedPaths.
                imageAdapter.notifyDataSetChanged();
                updateDoneText();
            }
        });
        updateDoneText();
    }

    /**
     * 手机里的图片, 新的在前
     */
    private void loadImages() {
        // Only the file path column is read, newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid empty.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows whose file is gone from disk are skipped, so the grid holds only files that
            // exist.
            if (path != null && new File(path).exists()) {
                imagePaths.add(path);
            }
        }
        cursor.close();
    }

    private void updateDoneText() {
        doneText.setText("完成(" + selectedPaths.size() + "/" + maxSelectNum + ")");
    }

    @Event(R.id.selector_done)
    private void onDoneClick(View view) {
        ArrayList<LocalMedia> outputList = new ArrayList<>();
        // Kept in the order the images were picked.
        for (String path : selectedPaths) {
            outputList.add(new LocalMedia(path));
        }
        Intent intent = new Intent();
        intent.putExtra("outputList", outputList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Event(R.id.selector_back)
    private void onBackClick(View view) {
        // Leaves without setResult, so the caller gets RESULT_CANCELED and no data.
        finish();
    }

    class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are reused, so the image and check are set on every call, not only on inflate.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.image_selector_item, parent, false);
            }
            String path = imagePaths.get(position);
            Glide.with(ImageSelectorActivity.this).load(new File(path)).centerCrop()
                    .into((ImageView) convertView.findViewById(R.id.selector_image));
            ((CheckBox) convertView.findViewById(R.id.selector_check)).setChecked(selectedPaths.contains(path));
            return convertView;
        }
    }
}
