/*
 * Runs a screen where users browse a paged list of picture posts and publish new ones with text
 * and up to three images. onViewCreated sets up the adapters, the upload listener and the delete
 * popup, then fetches the category config and the first page. Pull-down replaces the list from
 * page 0 and pull-up appends the next page. Each list or config response is cached on disk under
 * an MD5 of its request, and list requests replay that cache on network error. Publishing runs as
 * submitPublish, an optional login, then one image upload after another through ossUploader, and
 * finally publishShow. A server error code 10 asks tokenManager for a token, and onTokenSuccess
 * then retries the publish or delete by request code.
 */
package com.renvevik.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.activity.ImagePreviewActivity;
import com.renvevik.android.activity.ImageSelectorActivity;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.ShowDetailActivity;
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.emojicon.EmojiconTextView;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.RequestShowBase;
import com.renvevik.android.entry.ShowBase;
import com.renvevik.android.entry.ShowInfo;
import com.renvevik.android.entry.ShowType;
import com.renvevik.android.entry.ShowTypeBase;
import com.renvevik.android.upload.ImageUploader;
import com.renvevik.android.upload.UploadSession;
import com.renvevik.android.utils.BinaryCodec;
import com.renvevik.android.utils.CacheFileUtils;
import com.renvevik.android.utils.FileUtils;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.utils.TimeFormatUtils;
import com.renvevik.android.utils.UserNavigator;
import com.renvevik.android.widget.CircleView;
import com.renvevik.android.widget.EmptyLayout;
import com.renvevik.android.widget.MenuGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.common.util.FileUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.show_fragment)
public class ShowFragment extends BaseFragment implements TokenHelper.TokenListener {
    private static final String LOG_TAG = "ShowFragment";
    private static final int MSG_EXPAND_MENU = 0;
    private static final int MSG_COLLAPSE_MENU = 1;
    private static final int MSG_REFRESH_LIST = 2;
    private static final int MSG_SPARE = 3;
    /**
     * Serves both as the login activity request code and as the token-refresh request code, so
     * both login and token success lead back into publishing.
     */
    public static final int REQUEST_LOGIN_PUBLISH = 91;
    /**
     * Token-refresh request code for a delete; onTokenSuccess uses it to replay deleteShow with
     * the stored id and position.
     */
    public static final int REQUEST_LOGIN_DELETE = 92;
    /**
     * IDs given to the two entries appended after the server categories; tapping them changes the
     * list ordering, not the category filter.
     */
    public static final int TYPE_LATEST = 30;
    public static final int TYPE_MOST_LIKED = 31;
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static final int CODE_THREE = 3;
    public static final int CODE_FOUR = 4;
    public static final String EXTRA_SHOW_ACTION_TYPE = "show_action_type";
    public static final int REQUEST_SELECT_IMAGES = 32;
    public static final int REQUEST_SHOW_DETAIL = 10;
    public static final int CODE_THREE_ALT = 3;
    public static final int REQUEST_PERMISSION = 99;
    @ViewInject(R.id.show_menu_grade)
    private GridView typeGrid;
    @ViewInject(R.id.progress_text)
    private TextView progressText;
    @ViewInject(R.id.progress_layout)
    private View progressLayout;
    @ViewInject(R.id.show_pic_grid)
    private MenuGridView picGrid;
    @ViewInject(R.id.edit_content)
    private EditText editContent;
    @ViewInject(R.id.btn_reply_submit)
    private TextView submitButton;
    @ViewInject(R.id.show_title)
    private TextView titleView;
    @ViewInject(R.id.publish)
    private View publishView;
    @ViewInject(R.id.show_listview)
    private PullToRefreshListView listView;
    /**
     * Server categories followed by exactly two appended ordering entries; ShowTypeAdapter treats
     * the last two positions as orderings.
     */
    private List<ShowType> showTypes;
    private ShowTypeAdapter typeAdapter;
    /**
     * Images chosen for the post being composed. Once the panel opens, the last element is always
     * a LocalMedia with an empty path that the grid draws as the add tile, so the real image count
     * is size minus one.
     */
    private List<LocalMedia> mediaList;
    private LocalPicAdapter mediaAdapter;
    /**
     * Side of each square thumbnail in the compose grid, set to 20% of the screen width.
     */
    private int thumbSize;
    /**
     * Zero-based page number sent as "page"; a pull-down or a category change resets it to 0 and a
     * pull-up increments it.
     */
    private int pageIndex;
    private List<ShowInfo> showList;
    private ShowListAdapter listAdapter;
    private Animator menuAnimator;
    private Animator hideAnimator;
    /**
     * Index in mediaList of the image being uploaded; the upload listener advances it when
     * progress reaches 100.
     */
    private int uploadIndex;
    @ViewInject(R.id.answer_layout)
    public View answerLayout;
    private PopupWindow deletePopup;
    /**
     * Show id captured when a row's menu is tapped and read when the delete popup is clicked.
     */
    private int pendingShowId;
    private EmptyLayout emptyLayout;
    /**
     * Guards against a second submit while one is in progress; it is set before the login detour
     * or upload and cleared on cancel, failure or completion.
     */
    private boolean publishing;
    /**
     * Together with deletePosition, keeps the last delete request so onTokenSuccess can replay it
     * after a token refresh.
     */
    private int deleteShowId;
    private int deletePosition;
    /**
     * Stays null until a real category is tapped; the publish panel will not open without it, and
     * publishShow sends its ID as "type".
     */
    private ShowType selectedType;
    /**
     * Base URLs taken from list responses and put before relative avatar and image paths; they are
     * only replaced by non-empty values.
     */
    private String userPhotoBase;
    private String imageBase;
    /**
     * Per show id, element 0 is added to the favourite count and element 1 to the comment count
     * shown in rows. The map is cleared whenever the list is replaced from page 0.
     */
    public static Map<Integer, Integer[]> countOverrides = new HashMap<>();
    /**
     * Cleared by refreshShowList; it is public and static so other classes can flag that rows need
     * redrawing.
     */
    public static boolean needsRefresh = false;
    private int pageSize = 10;
    /**
     * -1 means no category filter; loadShows sends show_type only for values above zero.
     */
    private int selectedTypeId = -1;
    /**
     * Storage keys of the images uploaded for the current post, in upload order; publishShow
     * builds its "images" field from them.
     */
    private List<String> uploadedPaths = new ArrayList<>();
    public ImageUploader ossUploader;
    public UploadSession ossSession;
    public TokenHelper tokenManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, a 1080 px wide screen gives 216 px thumbnails.
        thumbSize = (int) (MainActivity.screenWidth * 0.2);
        tokenManager = TokenHelper.create();
        // Registers this fragment so token results arrive in onTokenSuccess, onTokenInvalid and
        // onTokenFailed.
        tokenManager.setOnTokenListener(this);
    }


    @Event(R.id.publish)
    private void showPublishPanel(View v) {
        // Without a chosen category the tap does nothing, which keeps selectedType non-null for
        // publishShow.
        if (selectedType != null) {
            // Resets the compose grid to the add tile alone, so each new post starts with no
            // images.
            mediaList.clear();
            mediaList.add(new LocalMedia(""));
            mediaAdapter.notifyDataSetChanged();
            editContent.setText("");
            answerLayout.setVisibility(View.VISIBLE);
            titleView.setText(selectedType.getSHOW_TYPE_NAME());
        }
    }

    @Event(R.id.btn_reply_cancel)
    private void hidePublishPanel(View v) {
        answerLayout.setVisibility(View.GONE);
        // Drops keys of any images already uploaded, so a later submit starts a fresh upload run.
        uploadedPaths.clear();
        hideKeyboard();
    }

    @Event(R.id.btn_reply_submit)
    private void submitPublish(View view) {
        if (publishing) return;
        // A size below two means only the add tile is present, so no real image has been chosen.
        if (mediaList.size() < 2) {
            Toast.makeText(getActivity(), "请选择图片", Toast.LENGTH_LONG).show();
        } else {
            if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
                Toast.makeText(getActivity(), "文字描述不能为空", Toast.LENGTH_LONG).show();
            } else {
                // Set before the login branch so taps while the login screen is up are ignored;
                // onActivityResult clears it if login is closed.
                publishing = true;
                // No stored token: the publish continues in onActivityResult under
                // REQUEST_LOGIN_PUBLISH once login returns.
                if (TextUtils.isEmpty(SharedPrefs.get(getActivity(), AppContext.KEY_TOKEN, "").toString())) {
                    startLoginForResult(REQUEST_LOGIN_PUBLISH);
                } else {
                    startPublish();
                }
            }
        }
    }

    /**
     * Redraws rows so updated countOverrides values show, then clears the shared needsRefresh
     * flag.
     */
    public void refreshShowList() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        needsRefresh = false;
    }

    private void startPublish() {
        Log.d(LOG_TAG, "goPublish: ");
        uploadedPaths.clear();
        // More than the add tile means there are images, so the first upload starts and the upload
        // listener carries on to publishShow.
        if (mediaList.size() > 1) {
            uploadIndex = 0;
            uploadNextImage();
        } else {
            publishShow();
        }
        hideKeyboard();
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below reads extras from data, so a result without an Intent is ignored.
        if (data == null) return;
        if (requestCode == 220 && resultCode != LoginActivity.RESULT_CLOSE) {
            return;
        }
        // The image selector returns only the new picks, so they are appended after the existing
        // images.
        if (requestCode == REQUEST_SELECT_IMAGES) {
            List<LocalMedia> selectList = (ArrayList<LocalMedia>) data.getSerializableExtra("outputList");
            appendMedia(selectList, false);
        } else if (requestCode == REQUEST_LOGIN_PUBLISH) {
            // Any result other than RESULT_CLOSE counts as a completed login and resumes
            // publishing; closing login only clears the guard.
            if (resultCode != LoginActivity.RESULT_CLOSE) {
                startPublish();
            } else {
                publishing = false;
            }
        } else if (requestCode == 6) {
            ArrayList<CharSequence> pathList;
            pathList = data.getCharSequenceArrayListExtra("pic_paths");
            for (CharSequence str : pathList) {
                // Removes entries equal to a LocalMedia built from each returned path, then
                // redraws the compose grid.
                mediaList.remove(new LocalMedia(str.toString()));
            }
            mediaAdapter.notifyDataSetChanged();
        } else if (requestCode == ImagePreviewActivity.REQUEST_PREVIEW) {
            List<LocalMedia> selectList = (List<LocalMedia>) data.getSerializableExtra("outputList");
            appendMedia(selectList, true);
        }
    }

    /**
     * Replaces (isDone) or appends to the chosen images and always ends the list with a fresh add
     * tile. For example [a, ""] with picks [b, c] and isDone false becomes [a, b, c, ""]; with
     * isDone true it becomes [b, c, ""].
     */
    private void appendMedia(List<LocalMedia> selectList, boolean isDone) {
        if (isDone) {
            mediaList.clear();
        } else {
            // Drops the add tile first so the new picks go before it, not after it.
            mediaList.remove(mediaList.size() - 1);
        }
        mediaList.addAll(selectList);
        mediaList.add(new LocalMedia(""));
        mediaAdapter.notifyDataSetChanged();

    }

    private void initPullToRefresh() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Pull-down reloads page 0 and passes true so parseShowList replaces the list
                // instead of appending.
                pageIndex = 0;
                reloadShows(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page and passes false so its rows are appended.
                pageIndex++;
                reloadShows(false);
            }
        });
        // The first page is requested here; the response arrives through a callback, by which time
        // showList and listAdapter below have been assigned.
        reloadShows(false);
        listView.setOnAnimListener(new PullToRefreshBase.OnAnimListener() {
            @Override
            public void onAnim(int offset) {
                // An offset of 0 expands the category menu and any other value collapses it.
                animateMenu(offset);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShowInfo show = showList.get(position);
                Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                intent.putExtra("show_id", show.getID());
                // Started from the parent's activity so MainActivity receives the
                // REQUEST_SHOW_DETAIL result.
                MainActivity mainActivity = (MainActivity) getParentFragment().getActivity();
                mainActivity.startActivityForResult(intent, REQUEST_SHOW_DETAIL);
            }
        });
        showList = new ArrayList<>();
        listAdapter = new ShowListAdapter(showList);
        listView.setAdapter(listAdapter);
    }

    /**
     * Height of typeGrid measured at the start of each menu animation; it bounds the margin steps.
     */
    int menuHeight;
    /**
     * Current top margin of the list in pixels, stepped by animHandler while the menu slides.
     */
    int menuOffset;

    /**
     * Slides typeGrid with a translationY animation while animHandler moves the list's top margin
     * in 20 px steps. Any running animation and pending steps are cancelled first, so only the
     * newest direction runs.
     */
    private void animateMenu(int offset) {
        if (menuAnimator != null && menuAnimator.isRunning()) {
            menuAnimator.cancel();
        }
        animHandler.removeMessages(MSG_EXPAND_MENU);
        animHandler.removeMessages(MSG_COLLAPSE_MENU);
        menuHeight = typeGrid.getHeight();
        // Expand: for example, with a 300 px menu and 20dp = 40 px, the margin goes 20, 40 … 320
        // and stops when 340 is no longer below 340.
        if (offset == 0) {
            menuAnimator = ObjectAnimator.ofFloat(
                    typeGrid,
                    "translationY",
                    typeGrid.getTranslationY(), 0);
            menuOffset = 0;
            animHandler.sendEmptyMessageDelayed(MSG_EXPAND_MENU, 20);
        } else {
            // Collapse moves the grid up by its height plus 25dp. For example, with a 300 px menu
            // and 30dp = 60 px, the margin starts at 240, steps 220, 200 … 20, and stops when it
            // reaches 0.
            menuAnimator = ObjectAnimator.ofFloat(
                    typeGrid,
                    "translationY",
                    typeGrid.getTranslationY(), -menuHeight - DensityUtil.dip2px(25));
            menuOffset = menuHeight - DensityUtil.dip2px(30);
            animHandler.sendEmptyMessageDelayed(MSG_COLLAPSE_MENU, 20);
        }
        menuAnimator.start();
    }

    /**
     * Builds new full-size layout params, pinned to the parent top, on every call; only the top
     * margin changes between steps.
     */
    private void setListTopMargin(int offset) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = offset;
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        listView.setLayoutParams(params);
    }

    ScaleAnimation scaleAnim = new ScaleAnimation(0, 1f, 0, 1f,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    /**
     * With zero delay each step is posted to run on the next pass of the message loop.
     */
    int animDelay = 0;
    /**
     * Each expand or collapse step reposts itself until its bound is passed, so removeMessages in
     * animateMenu stops a running sequence.
     */
    Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_EXPAND_MENU:
                    menuOffset += 20;
                    if (menuOffset < menuHeight + DensityUtil.dip2px(20)) {
                        setListTopMargin(menuOffset);
                        animHandler.sendEmptyMessageDelayed(MSG_EXPAND_MENU, animDelay);
                    }
                    break;
                case MSG_COLLAPSE_MENU:
                    menuOffset -= 20;
                    if (menuOffset > 0) {
                        setListTopMargin(menuOffset);
                        animHandler.sendEmptyMessageDelayed(MSG_COLLAPSE_MENU, animDelay);
                    }
                    break;
                // Posted one second after a successful publish to redraw the list again.
                case MSG_REFRESH_LIST:
                    listAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void reloadShows(boolean scrollTop) {
        loadShows(scrollTop);
    }

    public void startLoginForResult(int requestCode) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uploads the image at uploadIndex under a key built from the upload prefix, the stored user
     * id (a random UUID is passed as default), "_", the current millis and the file name. For
     * "/sd/a.jpg" the key ends with "_<millis>a.jpg". The key is recorded before the upload
     * starts, so publishShow can send it.
     */
    private void uploadNextImage() {
        if (mediaList.isEmpty()) return;
        // Stops once uploadIndex is past the end of the list.
        if (mediaList.size() <= uploadIndex) return;
        String path = mediaList.get(uploadIndex).getPath();
        // Everything after the last slash; a path without a slash gives the whole path.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String objectKey = FileUtils.getUploadPrefix("questions/") +
                SharedPrefs.get(getActivity(), AppContext.KEY_USER_ID, UUID.randomUUID().toString()) + "_" +
                System.currentTimeMillis() +
                fileName;
        uploadedPaths.add(objectKey);
        Log.d(LOG_TAG, "sendPics: upload.upload(ossService, objectKey, path);=" + objectKey);
        ossUploader.upload(ossSession, objectKey, path);
        // Shows the progress overlay with empty text; onProgress fills in the count and
        // percentage.
        showProgress();
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressText.setText("");
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        progressText.setText("");
    }

    /**
     * The order matters: adapters, mediaList and emptyLayout must exist before initPullToRefresh,
     * because loadShows calls emptyLayout.showLoading straight away.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View deleteView = LayoutInflater.from(getActivity()).inflate(R.layout.item_delete, null);
        deletePopup = new PopupWindow(deleteView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        deletePopup.setFocusable(true);
        deletePopup.setOutsideTouchable(true);
        // Gives the popup a background so that, with outside touch enabled, a tap outside it
        // dismisses it.
        deletePopup.setBackgroundDrawable(new BitmapDrawable());
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the id and position captured by the row's menu click, and asks for
                // confirmation before anything is sent.
                confirmDelete(pendingShowId, deletePosition);
                deletePopup.dismiss();
            }
        });
        showTypes = new ArrayList<>();
        typeAdapter = new ShowTypeAdapter(showTypes);
        typeGrid.setAdapter(typeAdapter);
        mediaList = new ArrayList<>();

        mediaAdapter = new LocalPicAdapter();
        picGrid.setAdapter(mediaAdapter);
        ossUploader = new ImageUploader();
        // One session is created per view and reused for every upload.
        ossSession = ossUploader.createSession(getActivity());
        ossUploader.setUploadListener(new ImageUploader.UploadListener() {
            @Override
            public void onStart() {
            }

            // Shows progress as "(current/total)percent". For example, with [a, b, ""] the first
            // upload at 40% reads (1/2)40%. At 100 the index advances: 1 < 2 uploads b; after b, 2
            // is not < 2, so publishShow runs.
            @Override
            public void onProgress(int progress) {
                int currentIndex = (uploadIndex + 1);
                int totalSize = mediaList.size() - 1;
                progressText.setText("正在上传图片(" + (currentIndex) + "/" + totalSize + ")"
                        + progress + "%");
                if (progress == 100) {
                    hideProgress();
                    uploadIndex++;
                    Log.d(LOG_TAG, "onSuccess: currentIndex=" + uploadIndex);
                    if (uploadIndex < mediaList.size() - 1) {
                        uploadNextImage();
                    } else {
                        publishShow();

                        for (int i = 0; i < uploadedPaths.size(); i++) {
                            Log.d(LOG_TAG, "onProgress: " + uploadedPaths.get(i));
                        }
                    }

                }
            }


            @Override
            public void onFailure() {
                hideProgress();
                // allow a new submit attempt after a failed upload
                publishing = false;
                // The keys are cleared so a retried submit starts again from the first image.
                uploadedPaths.clear();
                showToast("上传图片失败,请重新选择图片");
            }
        });
        // EmptyLayout shows the loading, empty and error states over listView; its retry button
        // fetches both the config and the list again.
        emptyLayout = new EmptyLayout(getActivity(), listView);
        emptyLayout.setErrorButtonClickListener(retryListener);
        loadShowConfig();
        initPullToRefresh();
        // Stays hidden until ShowTypeAdapter draws a row for the selected real category.
        publishView.setVisibility(View.GONE);
    }

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadShowConfig();
            reloadShows(false);
        }
    };
    /**
     * Chooses the endpoint for the list: true loads newest posts and false loads most-liked posts.
     */
    private boolean showLatest = true;

    /**
     * Posts the list request for pageIndex and pageSize, with a category filter when one is
     * chosen. A decoded response is cached and then parsed; on network error the cached copy of
     * the same request is parsed instead.
     */
    public void loadShows(final boolean scrollTop) {
        emptyLayout.showLoading();
        String urlStr = showLatest ?
                "http://www.learning.example/applicationuser/v3/loadNewerShowList" :
                "http://www.learning.example/applicationuser/v3/loadMostFavShowList";
        RequestParams params = new RequestParams(urlStr);
        params.addBodyParameter("page", "" + pageIndex);
        params.addBodyParameter("rows", "" + pageSize);
        if (selectedTypeId > 0) {
            params.addBodyParameter("show_type", "" + selectedTypeId);
        }
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        // The cache key is an MD5 of the request's string form, so the same page, size, category
        // and ordering map to the same cache file.
        final String md5Code = org.xutils.common.util.MD5.md5(params.toString());
        final String jsonCacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        x.http().post(params, new Callback.CommonCallback<String>() {
            // Decodes, caches and parses; any exception, such as in decoding or parsing, switches
            // to the error state and stops the refresh spinner.
            private void handleResponse(String response) {
                try {
                    String result = ResponseDecoder.decode(response);
                    Log.d(LOG_TAG, "onSuccess: +" + result);
                    //写缓存
                    CacheFileUtils.saveCache(jsonCacheDir, md5Code, result);
                    parseShowList(result,scrollTop);
                } catch (Exception e) {
                    emptyLayout.showError();
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Falls back to the last stored response for this exact request; with none stored,
                // the error state is shown.
                String jsonCache = CacheFileUtils.readCache(jsonCacheDir + File.separator + md5Code);
                if(TextUtils.isEmpty(jsonCache)){
                    emptyLayout.showError();
                    listView.onRefreshComplete();
                }else{
                    parseShowList(jsonCache,scrollTop);
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the pull spinner always stops.
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Acts only on error code 0. With scrollTop the rows and count overrides are replaced;
     * otherwise the page is appended. An empty page shows the empty state but leaves any rows
     * already loaded.
     */
    private void parseShowList(String result, boolean scrollTop) {
        RequestShowBase responseShow;
        responseShow = new Gson().fromJson(result, new TypeToken<RequestShowBase>() {
        }.getType());
        if (responseShow.getErrorCode() == 0) {
            List<ShowInfo> listShow = responseShow.getShowList();
            if (!TextUtils.isEmpty(responseShow.getImageBase())) {
                imageBase = responseShow.getImageBase();
            }
            if (!TextUtils.isEmpty(responseShow.getUserphotoBase())) {
                userPhotoBase = responseShow.getUserphotoBase();
            }
            if (scrollTop) {
                showList.clear();
                countOverrides.clear();
            }
            if (listShow.size() == 0) {
                emptyLayout.showEmpty();
                listAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            } else {
                showList.addAll(listShow);
                listAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Signs the request with the MD5 of the channel string, "|" and the current millis; the same
     * millis goes out as cTime so the pair can be checked. The button stays disabled and the
     * overlay shown until a callback resets them.
     */
    private void publishShow() {
        String time = "" + System.currentTimeMillis();
        String salt = getResources().getString(R.string.suny_channel);
        String ori = salt + "|" + time;
        String sign = org.xutils.common.util.MD5.md5(ori);
        RequestParams params = new RequestParams("http://www.learning.example/applicationuser/v3/submitStudentShow");
        params.addBodyParameter("channelid", getResources().getString(R.string.suny_channel));
        String content = "";
        // Blank text is sent as an empty string; any other text is encoded with
        // BinaryCodec.textToBinary.
        if (!TextUtils.isEmpty(editContent.getText().toString().trim())) {
            content = BinaryCodec.textToBinary(editContent.getText().toString());
        }
        params.addBodyParameter("show_text", content);
        String images = "";
        StringBuilder sb = new StringBuilder();
        // Joins up to three keys, with "questions/" removed, using "|". For example, two keys k1
        // and k2 give "k1|k2|", which the trim turns into "k1|k2". Three give "k1|k2|k3" because
        // no separator follows index 2.
        if (!uploadedPaths.isEmpty()) {
            for (int index = 0; index < uploadedPaths.size() && index < 3; index++) {
                sb.append(uploadedPaths.get(index).replace("questions/", ""));
                if (index != 2) {
                    sb.append("|");
                }
            }
            images = sb.toString();
            images = images.endsWith("|") ? images.substring(0, images.length() - 1) : images;
        }
        params.addBodyParameter("images", images);
        // selectedType is set whenever the publish panel could be opened, so this reads the
        // category shown in its title.
        params.addBodyParameter("type", "" + selectedType.getID());
        params.addBodyParameter("cTime", time);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadData: url=" + params.toString());
        publishing = true;
        submitButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        x.http().post(params, new Callback.CommonCallback<String>() {
            private void handleResponse(String response) {
                publishing = false;
                try {
                    submitButton.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                    String result = ResponseDecoder.decode(response);
                    Log.d(LOG_TAG, "onSuccess: +" + result);
                    ShowBase responseBase = new Gson().fromJson(result, new TypeToken<ShowBase>() {
                    }.getType());
                    // On 0 the new post goes to the top, the panel closes and the keys are
                    // cleared. On 1, 2, 3 or 9 the server's message is shown. On 10 a token
                    // refresh is asked for, and onTokenSuccess calls publishShow again. Other
                    // codes only reset the controls.
                    switch (responseBase.getErrorCode()) {
                        case 0:
                            ShowInfo show = responseBase.getModel();
                            showList.add(0, show);
                            listView.setSelection(1);
                            listAdapter.notifyDataSetChanged();
                            uploadedPaths.clear();
                            answerLayout.setVisibility(View.GONE);
                            animHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 1000);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(responseBase.getErrorInfo());
                            break;
                        case 10:
                            tokenManager.refreshToken(REQUEST_LOGIN_PUBLISH, getActivity());
                            break;
                    }
                } catch (Exception e) {
                    publishing = false;
                    progressLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                submitButton.setEnabled(true);
                publishing = false;
                progressLayout.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.error_upload));
            }

            @Override
            public void onCancelled(CancelledException e) {
                submitButton.setEnabled(true);
                publishing = false;
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                submitButton.setEnabled(true);
                publishing = false;
                progressLayout.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Stores the id and position first so a token refresh can replay this call. The signature is
     * the MD5 of "3|id|millis", where 3 matches itemtype; for id 57 that is "3|57|<millis>".
     */
    private void deleteShow(final int showId, final int position) {
        deleteShowId = showId;
        deletePosition = position;
        String time = "" + System.currentTimeMillis();
        String ori = 3 + "|" + showId + "|" + time;
        String sign = org.xutils.common.util.MD5.md5(ori);
        RequestParams params = new RequestParams("http://www.learning.example/applicationuser/v3/userDeleteItems");
        params.addBodyParameter("itemtype", "3");
        params.addBodyParameter("itemid", "" + showId);
        params.addBodyParameter("cTime", time);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadData: url=" + params.toString());
        progressLayout.setVisibility(View.VISIBLE);
        x.http().post(params, new Callback.CommonCallback<String>() {
            private void handleResponse(String response) {
                try {
                    progressLayout.setVisibility(View.GONE);
                    String result = ResponseDecoder.decode(response);
                    Log.d(LOG_TAG, "onSuccess: +" + result);
                    ShowBase responseBase = new Gson().fromJson(result, new TypeToken<ShowBase>() {
                    }.getType());
                    switch (responseBase.getErrorCode()) {
                        case 0:
                            // position is the adapter index captured when the row's menu was
                            // tapped.
                            showList.remove(position);
                            listAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(responseBase.getErrorInfo());
                            break;
                        case 10:
                            // After the refresh, onTokenSuccess calls deleteShow again with the
                            // stored id and position.
                            tokenManager.refreshToken(REQUEST_LOGIN_DELETE, getActivity());
                            break;
                    }
                } catch (Exception e) {
                    progressLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                progressLayout.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.error_message));
            }

            @Override
            public void onCancelled(CancelledException e) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the categories and caches the decoded response. On error code 0 it rebuilds
     * showTypes as the server types followed by the newest and most-liked entries, which
     * ShowTypeAdapter relies on being the last two. Network errors leave the current categories as
     * they are.
     */
    private void loadShowConfig() {
        RequestParams params = new RequestParams("http://www.learning.example/applicationuser/v3/loadStudentShowConfig");
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        final String md5Code = org.xutils.common.util.MD5.md5(params.toString());
        final String jsonCacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        x.http().post(params, new Callback.CommonCallback<String>() {
            private void handleResponse(String response) {
                try {
                    String result = ResponseDecoder.decode(response);
                    //写缓存
                    CacheFileUtils.saveCache(jsonCacheDir, md5Code, result);
                    ShowTypeBase responseShowType;
                    responseShowType = new Gson().fromJson(result, new TypeToken<ShowTypeBase>() {
                    }.getType());
                    if (responseShowType.getErrorCode() == 0) {
                        List<ShowType> types = responseShowType.getTypes();
                        showTypes.clear();
                        showTypes.addAll(types);
                        ShowType latest = new ShowType();
                        latest.setID(TYPE_LATEST);
                        latest.setSHOW_TYPE_NAME("最新发布");
                        showTypes.add(latest);
                        ShowType favorite = new ShowType();
                        favorite.setID(TYPE_MOST_LIKED);
                        favorite.setSHOW_TYPE_NAME("最多点赞");
                        showTypes.add(favorite);
                        Log.d(LOG_TAG, "onSuccess: types=" + types.size());
                        typeAdapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Replays the action that met error code 10: REQUEST_LOGIN_PUBLISH publishes again, and
     * REQUEST_LOGIN_DELETE deletes again using the stored id and position.
     */
    @Override
    public void onTokenSuccess(int requestCode) {
        Log.d(LOG_TAG, "onSuccess: type=" + requestCode);
        switch (requestCode) {
            case REQUEST_LOGIN_PUBLISH:
                publishShow();
                break;
            case REQUEST_LOGIN_DELETE:
                deleteShow(deleteShowId, deletePosition);
                break;
        }
    }

    @Override
    public void onTokenInvalid(int requestCode) {

    }

    @Override
    public void onTokenFailed() {

    }

    /**
     * Draws the category row. Positions below size minus two are server categories and the last
     * two are ordering choices.
     */
    private class ShowTypeAdapter extends BaseAdapter {
        private List<ShowType> types;
        private int selectedIndex = -1;
        private boolean showLatestFlag = true;

        private ShowTypeAdapter(List<ShowType> types) {
            this.types = types;
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int i) {
            return types.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /**
         * Every cell is first reset to the normal style, because recycled views keep earlier
         * highlighting. For example, five server types give seven cells: 0 to 4 filter by
         * category, 5 is newest and 6 is most liked.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ShowType type = types.get(position);
            final TypeHolder holder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.book_menu_item, null);
                holder = new TypeHolder();
                holder.nameView = (TextView) view.findViewById(R.id.menu);
                view.setTag(holder);
            } else {
                holder = (TypeHolder) view.getTag();
            }
            holder.nameView.setText(type.getSHOW_TYPE_NAME());
            holder.nameView.setBackgroundResource(R.drawable.item_normal);
            holder.nameView.setTextColor(Color.BLACK);
            if (position < types.size() - 2) {
                // Highlighting the selected category also shows the publish button, so it appears
                // only once a real category is chosen.
                if (type.getID() == selectedTypeId) {
                    highlightType(holder.nameView);
                    publishView.setVisibility(View.VISIBLE);
                }
            } else {
                // Highlights the second-to-last cell when showLatest is true and the last cell
                // otherwise, so exactly one ordering cell is marked.
                if (showLatest && position < types.size() - 1) {
                    highlightType(holder.nameView);
                } else if (!showLatest && position == types.size() - 1) {
                    highlightType(holder.nameView);
                }
            }
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A category tap sets the filter and the publish target; an ordering tap only
                    // flips showLatest, so a chosen category stays in force.
                    if (position < types.size() - 2) {
                        selectedType = type;
                        selectedTypeId = type.getID();
                    } else {
                        if (position == types.size() - 1) {
                            showLatest = false;
                        } else {
                            showLatest = true;
                        }
                    }
                    // Either kind of tap restarts from page 0 and replaces the list.
                    pageIndex = 0;
                    typeAdapter.notifyDataSetChanged();
                    reloadShows(true);
                }
            });
            return view;
        }
    }

    /**
     * Caches the cell's text view in the view tag so recycled cells skip findViewById.
     */
    class TypeHolder {
        private TextView nameView;
    }

    private void highlightType(TextView v) {
        v.setBackgroundResource(R.drawable.item_click);
        v.setTextColor(Color.RED);
    }

    /**
     * Draws mediaList in the compose panel, with the last entry drawn as the add tile.
     */
    class LocalPicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Object getItem(int i) {
            return mediaList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            PicHolder holder;
            if (view == null) {
                holder = new PicHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.picView = (ImageView) view.findViewById(R.id.pic_imageview);
                view.setTag(holder);
            } else {
                holder = (PicHolder) view.getTag();
            }
            // Every cell is sized to a thumbSize square, whatever it shows.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width = thumbSize;
            params.height = thumbSize;
            holder.picView.setLayoutParams(params);
            // The last position is always the add tile, so it gets a transparent image, the add
            // background and its label.
            if (position == mediaList.size() - 1) {
                holder.picView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.picView.setBackgroundResource(R.drawable.add_pic_selector);
                view.findViewById(R.id.pic_add_text).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.pic_add_text).setVisibility(View.GONE);
                final String path = mediaList.get(position).getPath();
                Glide.with(viewGroup.getContext()).load(path).placeholder(R.drawable.default_img_bg).dontAnimate().override(thumbSize, thumbSize).into(holder.picView);
            }
            holder.picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tile, whether an image or the add tile, first asks for camera and
                    // storage permissions and opens the picker only once they are granted.
                    requestPicPermission(position);
                    Log.d(LOG_TAG, "getView onClick: ");
                }
            });
            return view;
        }
    }

    class PicHolder {
        private ImageView picView;

    }

    /**
     * Sets a new permission listener on MainActivity on each call, so the grant opens the picker
     * for the tile tapped most recently.
     */
    private void requestPicPermission(final int position) {
        MainActivity parentActivity = (MainActivity) getParentFragment().getActivity();
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d(LOG_TAG, "requestPm: startrequestPermission");
        parentActivity.setOnPermissionResultListener(new MainActivity.PermissionListener() {
            @Override
            public void onPermissionGranted(int requestCode) {
                openImageSelector(position);
                Log.d(LOG_TAG, "onPermissionGranted: ");
            }

            @Override
            public void onPermissionDenied() {
                Log.d(LOG_TAG, "onPermissionDenied: ");
            }
        });
        parentActivity.requestPermissionList(permissions, REQUEST_PERMISSION);
    }

    /**
     * A tap on a real image opens preview with a copy of the list without the add tile. A tap on
     * the add tile opens the selector and passes how many images are already chosen.
     */
    private void openImageSelector(int position) {
        if (position < mediaList.size() - 1) {
            List<LocalMedia> originalMedias = new ArrayList<>();
            originalMedias.addAll(mediaList);
            originalMedias.remove(mediaList.size() - 1);
            Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
            intent.putExtra("previewList", (ArrayList<LocalMedia>) originalMedias);
            intent.putExtra("previewSelectList", (ArrayList<LocalMedia>) originalMedias);
            intent.putExtra("position", position);
            intent.putExtra("maxSelectNum", ImageSelectorActivity.MAX_SELECT_NUM);
            startActivityForResult(intent, ImagePreviewActivity.REQUEST_PREVIEW);
        } else {
            // A size of four means three images plus the add tile, which is the most a post can
            // carry.
            if (mediaList.size() >= 4) {
                showToast("最多可上传3张图片");
            } else {
                Intent intent = new Intent(getActivity(), ImageSelectorActivity.class);
                intent.putExtra("extra_already_num", mediaList.size() - 1);
                startActivityForResult(intent, REQUEST_SELECT_IMAGES);
            }
        }
    }


    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Draws one post per row from showList, which it shares by reference, so changes to showList
     * appear after notifyDataSetChanged.
     */
    class ShowListAdapter extends BaseAdapter {
        private List<ShowInfo> shows;

        public ShowListAdapter(List<ShowInfo> shows) {
            this.shows = shows;
        }

        @Override
        public int getCount() {
            return shows.size();
        }

        @Override
        public Object getItem(int i) {
            return shows.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ShowItemHolder holder;
            if (view == null) {
                holder = new ShowItemHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.show_list_item, null);
                holder.iconView = (CircleView) view.findViewById(R.id.img_icon);
                holder.userNameView = (TextView) view.findViewById(R.id.user_name);
                holder.timeView = (TextView) view.findViewById(R.id.time_txt);
                holder.contentView = (EmojiconTextView) view.findViewById(R.id.content_text);
                holder.commentCountView = (TextView) view.findViewById(R.id.offer_score);
                holder.favCountView = (TextView) view.findViewById(R.id.fav_text);
                holder.typeNameView = (TextView) view.findViewById(R.id.type_name);
                holder.menuView = (TextView) view.findViewById(R.id.menu);
                holder.picGridView = (MenuGridView) view.findViewById(R.id.question_pic_grid);
                view.setTag(holder);
            } else {
                holder = (ShowItemHolder) view.getTag();
            }
            final ShowInfo show = shows.get(position);
            String iconStr = userPhotoBase + show.getUSER_PHOTO();
            // Avatars that are already absolute "http" URLs are used as given; any other value is
            // put after userPhotoBase.
            String iconUrl = show.getUSER_PHOTO() != null && show.getUSER_PHOTO().startsWith("http") ? show.getUSER_PHOTO() : iconStr;
            Glide.with(viewGroup.getContext()).load(iconUrl).placeholder(R.drawable.default_img_bg).error(R.drawable.aliwx_head_default).dontAnimate().into(holder.iconView);
            holder.userNameView.setText(show.getUSER_NAME());
            String showContent = BinaryCodec.binaryToText(show.getSHOW_CONTENT());
            // The raw content is checked, so posts without text hide the text view.
            if (TextUtils.isEmpty(show.getSHOW_CONTENT())) {
                holder.contentView.setVisibility(View.GONE);
            } else {
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(showContent);
            }
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserNavigator.openUserPage(show.getUSER_ID() + "", getActivity());
                }
            });
            holder.userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserNavigator.openUserPage(show.getUSER_ID() + "", getActivity());
                }
            });
            holder.typeNameView.setText(show.getSHOW_TYPE_NAME());
            // Adds any stored deltas to the server counts. For example, 5 favourites and 3
            // comments with overrides [2, 1] show 7 and 4.
            Integer[] overrides = countOverrides.get(show.getID());
            int favCountAdded,commentCountAdded;
            if(overrides != null){
                favCountAdded = overrides[0];
                commentCountAdded = overrides[1];
            }else{
                favCountAdded = commentCountAdded = 0;
            }
            int favCount = favCountAdded + show.getFAV_COUNT();
            holder.favCountView.setText(favCount + "");
            int commentCount = commentCountAdded + show.getCOMMENT_COUNT();
            holder.commentCountView.setText(commentCount+ "");
            holder.timeView.setText(TimeFormatUtils.formatTime(show.getCREATE_TIME()));
            // The grid gets one column per image, and rows without images hide it.
            final List<LocalMedia> paths = parseMediaPaths(show.getIMAGES());
            if (!paths.isEmpty()) {
                PreviewPicAdapter picAdapter = new PreviewPicAdapter(paths, false);
                holder.picGridView.setNumColumns(paths.size());
                holder.picGridView.setAdapter(picAdapter);
                holder.picGridView.setVisibility(View.VISIBLE);
                picAdapter.notifyDataSetChanged();
            } else {
                holder.picGridView.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                    intent.putExtra("show_id", show.getID());
                    MainActivity parent = (MainActivity) getParentFragment().getActivity();
                    parent.startActivityForResult(intent, REQUEST_SHOW_DETAIL);
                }
            });
            // Only the author's own posts (IS_MYSELF == 1) show the menu that leads to delete.
            if (show.getIS_MYSELF() == 1) {
                holder.menuView.setVisibility(View.VISIBLE);
            } else {
                holder.menuView.setVisibility(View.GONE);
            }
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captures the id and position that the popup's click passes to confirmDelete.
                    deletePopup.showAsDropDown(view);
                    pendingShowId = show.getID();
                    deletePosition = position;
                }
            });
            holder.picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                    intent.putExtra("show_id", show.getID());
                    MainActivity parent = (MainActivity) getParentFragment().getActivity();
                    parent.startActivityForResult(intent, REQUEST_SHOW_DETAIL);
                }
            });
            return view;
        }
    }

    class ShowItemHolder {
        private CircleView iconView;
        private TextView userNameView;
        private TextView timeView;
        private EmojiconTextView contentView;
        private TextView commentCountView;
        private TextView typeNameView;
        private TextView favCountView;
        private TextView menuView;
        private MenuGridView picGridView;
    }

    /**
     * Sizes thumbnails by image count: one image is 94% of the screen width with half that height,
     * two are 45.8% squares and three are 29.6% squares. On a 1080 px screen that gives 1015×507,
     * 494 and 319. Other counts leave both sizes at zero.
     */
    class PreviewPicAdapter extends BaseAdapter {
        private List<LocalMedia> mediaList;
        private int itemWidth;
        private int itemHeight;

        public PreviewPicAdapter(List<LocalMedia> mediaList, boolean isGrid) {
            this.mediaList = mediaList;
            switch (mediaList.size()) {
                case 1:
                    this.itemWidth = (int) (0.94 * MainActivity.screenWidth);
                    this.itemHeight = this.itemWidth / 2;
                    break;
                case 2:
                    this.itemWidth = (int) (0.458 * MainActivity.screenWidth);
                    this.itemHeight = this.itemWidth;
                    break;
                case 3:
                    this.itemWidth = (int) (0.296 * MainActivity.screenWidth);
                    this.itemHeight = this.itemWidth;
                    break;
            }

        }

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Object getItem(int i) {
            return mediaList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            PicHolder holder;
            if (view == null) {
                holder = new PicHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.picView = (ImageView) view.findViewById(R.id.pic_imageview);
                view.setTag(holder);
            } else {
                holder = (PicHolder) view.getTag();
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width = itemWidth;
            params.height = itemHeight;
            holder.picView.setLayoutParams(params);
            // Loads only when the grid's isOnMeasure flag is clear and the position equals the
            // current child count, so each cell is loaded once as it is added rather than on every
            // measure pass.
            if (!((MenuGridView) viewGroup).isOnMeasure) {
                if (viewGroup.getChildCount() == position) {
                    LocalMedia media = mediaList.get(position);
                    // Stored image paths are relative and are put after imageBase from the list
                    // response.
                    String urlPath = imageBase + media.getPath();
                    Glide.with(viewGroup.getContext()).load(urlPath).into(holder.picView);
                }
            }
            return view;
        }
    }

    /**
     * Splits a pipe-joined image field into LocalMedia entries, skipping empty parts; null gives
     * an empty list. For example, "a|b||" gives [a, b].
     */
    private List<LocalMedia> parseMediaPaths(String images) {
        List<LocalMedia> list = new ArrayList<>();
        if (images != null) {
            String[] paths = images.split("\\|");
            for (String p : paths) {
                if (!p.equals("")) {
                    list.add(new LocalMedia(p));
                }
            }
        }
        return list;
    }

    /**
     * Asks the user to confirm before deleteShow sends the request. Any exception from deleteShow
     * is printed rather than thrown, and the negative button does nothing.
     */
    private void confirmDelete(final int showId, final int position) {
        new AlertDialog.Builder(getActivity()).setMessage("确定要删除这条秀一秀？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                try {
                    deleteShow(showId, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        }).show();
    }

}
