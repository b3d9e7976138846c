/*
 * Pages through a list of images and lets the user tick which stay selected, then returns the
 * edited selection. startPreview packs both lists into the Intent, and onCreate unpacks them.
 * showPage redraws the title and check for each page, and onCheckClick edits selectList, matching
 * by path. Done and back both return RESULT_OK with the selection and an isDone flag. The one
 * exception is only-preview mode, where back ends with no result.
 */
package com.renvevik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvevik.android.R;
import com.renvevik.android.entry.LocalMedia;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览: 左右翻看, 勾选要保留的图片; 带"only_preview"时只看图片
 */
@ContentView(R.layout.image_preview)
public class ImagePreviewActivity extends BaseActivity {
    /**
     * The request code callers match in onActivityResult.
     */
    public static final int REQUEST_PREVIEW = 68;
    @ViewInject(R.id.preview_pager)
    private ViewPager viewPager;
    @ViewInject(R.id.preview_title)
    private TextView titleText;
    @ViewInject(R.id.preview_done)
    private TextView doneText;
    @ViewInject(R.id.preview_check)
    private CheckBox checkBox;
    private List<LocalMedia> previewList;
    private List<LocalMedia> selectList;
    private int maxSelectNum;
    private boolean onlyPreview;

    public static void startPreview(Activity context, List<LocalMedia> previewList, List<LocalMedia> selectList, int maxSelectNum, int position) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        // Copied into ArrayLists so they travel as Serializable extras.
        intent.putExtra("previewList", new ArrayList<>(previewList));
        intent.putExtra("previewSelectList", new ArrayList<>(selectList));
        intent.putExtra("maxSelectNum", maxSelectNum);
        intent.putExtra("position", position);
        context.startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewList = (List<LocalMedia>) getIntent().getSerializableExtra("previewList");
        selectList = (List<LocalMedia>) getIntent().getSerializableExtra("previewSelectList");
        // Without the extra, the limit is ImageSelectorActivity's 3.
        maxSelectNum = getIntent().getIntExtra("maxSelectNum", ImageSelectorActivity.MAX_SELECT_NUM);
        // startPreview never sets this flag; with it, the done button and check box are hidden and
        // nothing is returned.
        onlyPreview = getIntent().getBooleanExtra("only_preview", false);
        if (onlyPreview) {
            doneText.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }
        viewPager.setAdapter(new PreviewPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        // showPage is also called directly, so the title and check are right even when the pager
        // does not report the starting page as selected.
        viewPager.setCurrentItem(position);
        showPage(position);
    }

    private void showPage(int position) {
        // One-based: the first of five images reads "1/5".
        titleText.setText((position + 1) + "/" + previewList.size());
        checkBox.setChecked(indexOf(previewList.get(position)) >= 0);
    }

    /**
     * Matches by path rather than by object, because both lists arrive from the Intent as separate
     * copies.
     */
    private int indexOf(LocalMedia media) {
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i).getPath().equals(media.getPath())) {
                return i;
            }
        }
        return -1;
    }

    @Event(R.id.preview_check)
    private void onCheckClick(View view) {
        LocalMedia media = previewList.get(viewPager.getCurrentItem());
        int index = indexOf(media);
        if (index >= 0) {
            selectList.remove(index);
        } else if (selectList.size() >= maxSelectNum) {
            // At the limit, for example 3 of 3 selected, a new tick is undone and the toast is
            // shown.
            checkBox.setChecked(false);
            showToast("最多可选择" + maxSelectNum + "张图片");
        } else {
            selectList.add(media);
        }
    }

    @Event(R.id.preview_done)
    private void onDoneClick(View view) {
        finishWithResult(true);
    }

    @Event(R.id.preview_back)
    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (onlyPreview) {
            finish();
        } else {
            finishWithResult(false);
        }
    }

    private void finishWithResult(boolean isDone) {
        Intent intent = new Intent();
        // The selection goes back even when not done, so changes made here survive a return by
        // back.
        intent.putExtra("outputList", new ArrayList<>(selectList));
        intent.putExtra("isDone", isDone);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return previewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView for each page. The view itself is the page key checked in
            // isViewFromObject, and destroyItem removes it.
            ImageView imageView = new ImageView(container.getContext());
            Glide.with(ImagePreviewActivity.this).load(previewList.get(position).getPath()).fitCenter().into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
