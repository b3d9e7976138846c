/*
 * One page of a book in a pager: it shows the page image and the items placed on it, and launches
 * pickers or the camera to add more. items belongs to the fragment, not the view, so addItem works
 * while the view is gone and onViewCreated draws everything again. Adding runs through
 * onArcMenuClick, then the storage permission, then onPermissionGranted. A recorded video returns
 * through onVideoResult, which reads the videoUri set in onPermissionGranted, so those two must
 * run in that order.
 */
package com.renvevik.android.fragment;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvevik.android.R;
import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.OnlineVoiceActivity;
import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.entry.MultiItem;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * 书的一页: 页面图片(BOOK_FOLDER_BASE + PAGE_IMAGE)和加在页面上的记录条目
 */
@ContentView(R.layout.fragment_book_dianx_page)
public class BookDianXPageDrawFragment extends BaseFragment implements OnlineVoiceActivity.PermissionResultListener {
    /**
     * 弧形菜单的各项: 图片, 音频, 视频, 录像. 请求码由界面的onActivityResult处理.
     */
    private static final int[] PICK_CODES = {10, 20, 30, 109};
    /**
     * Indexed by the same pos as PICK_CODES; pos 3 (code 109) never reaches it because the camera
     * branch is taken first.
     */
    private static final String[] PICK_TYPES = {"image/*", "audio/*", "video/*"};
    /**
     * Labels indexed by MultiItem type: 1 is image, 2 audio, 3 video and 5 file; 0 and 4 give an
     * empty label, and anything above 5 throws.
     */
    private static final String[] ITEM_NAMES = {"", "图片", "音频", "视频", "", "文件"};
    @ViewInject(R.id.page_layout)
    private FrameLayout pageLayout;
    @ViewInject(R.id.page_image)
    private ImageView pageImage;
    private DianXPage page;
    private int index;
    private List<MultiItem> items = new ArrayList<>();
    private Uri videoUri;

    public static BookDianXPageDrawFragment newInstance(int index, DianXPage page) {
        BookDianXPageDrawFragment fragment = new BookDianXPageDrawFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putSerializable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        index = getArguments().getInt("index");
        page = (DianXPage) getArguments().getSerializable("page");
        // The image address is the activity's BOOK_FOLDER_BASE plus the page's PAGE_IMAGE, so the
        // host must be a DianXActivity.
        x.image().bind(pageImage, ((DianXActivity) getActivity()).BOOK_FOLDER_BASE + page.getPAGE_IMAGE());
        // The view is made again when the pager brings the page back, so the items are shown again.
        for (MultiItem item : items) {
            showItem(item);
        }
    }

    /**
     * Records the item first and draws it now only if the view exists; otherwise onViewCreated
     * draws it later.
     */
    public void addItem(MultiItem item) {
        items.add(item);
        if (getView() != null) {
            showItem(item);
        }
    }

    /**
     * Each item becomes a yellow label placed by its left and top margins, so x 40 and y 120 put
     * it 40 px right and 120 px down from the layout's corner; the tag keeps the item on its view.
     */
    private void showItem(MultiItem item) {
        TextView itemView = new TextView(getActivity());
        itemView.setText(ITEM_NAMES[item.getType()]);
        itemView.setBackgroundColor(Color.YELLOW);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = item.getX();
        params.topMargin = item.getY();
        itemView.setTag(item);
        pageLayout.addView(itemView, params);
    }

    /**
     * pos is the arc menu position (0 to 3) and goes with the permission request, so the granted
     * callback can choose the action.
     */
    public void onArcMenuClick(int pos) {
        DianXActivity activity = (DianXActivity) getActivity();
        if (activity instanceof OnlineVoiceActivity) {
            ((OnlineVoiceActivity) activity).setOnPermissionResultListener(this);
        }
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.requestPermissionFor(permissions, pos);
    }

    @Override
    public void onPermissionGranted(int pos) {
        Intent intent;
        if (PICK_CODES[pos] == 109) {
            // The camera writes the video to a new media entry, which onVideoResult adds.
            videoUri = getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new ContentValues());
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(PICK_TYPES[pos]);
        }
        // Started from the activity, so the request code reaches its onActivityResult unchanged.
        getActivity().startActivityForResult(intent, PICK_CODES[pos]);
    }

    @Override
    public void onPermissionDenied() {
        Toast.makeText(getActivity(), "没有读取存储的权限", Toast.LENGTH_SHORT).show();
    }

    public void onVideoResult() {
        // A new video item sits at (0, 0) with item id 0, on the page given by this fragment's
        // index.
        addItem(new MultiItem(page.getBOOK_ID(), 0, index, 0, 0, 3, String.valueOf(videoUri)));
    }
}
