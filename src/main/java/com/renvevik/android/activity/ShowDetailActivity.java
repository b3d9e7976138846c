/*
 * Shows one post with its paged comments in a pull-to-refresh list, and lets the signed-in user
 * favorite the post, write a comment with up to three pictures, delete their own comments and
 * share the post as a chat card. onCreate wires the views and listeners and calls loadDetail,
 * whose success path in parseDetail resets the list to the post header and then calls
 * loadComments. Submitting uploads the chosen pictures one at a time through ImageUploader, whose
 * progress listener chains to submitComment after the last upload. Every request that gets error
 * code 10 asks mHelper to refresh the token with a type code, and onTokenSuccess uses that code to
 * repeat the same request. Favorite and comment-count changes are kept as deltas and written to
 * ShowFragment.countOverrides on exit.
 */
package com.renvevik.android.activity;

import android.Manifest;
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
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.crop.CropActivity;
import com.renvevik.android.emojicon.EmojiconTextView;
import com.renvevik.android.entry.AddShowCommentBase;
import com.renvevik.android.entry.ErrorCode;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.ShowBase;
import com.renvevik.android.entry.ShowComment;
import com.renvevik.android.entry.ShowCommentBase;
import com.renvevik.android.entry.ShowInfo;
import com.renvevik.android.fragment.ShowFragment;
import com.renvevik.android.upload.ImageUploader;
import com.renvevik.android.upload.UploadSession;
import com.renvevik.android.utils.BinaryCodec;
import com.renvevik.android.utils.CacheFileUtils;
import com.renvevik.android.utils.FileUtils;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.utils.StoragePaths;
import com.renvevik.android.utils.TimeFormatUtils;
import com.renvevik.android.utils.UriPathUtils;
import com.renvevik.android.utils.UserNavigator;
import com.renvevik.android.widget.CircleView;
import com.renvevik.android.widget.LoadingView;
import com.renvevik.android.widget.MenuGridView;
import com.taobao.openimui.entity.CustomAnswer;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.taobao.openimui.sample.SendChoiceActivity;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.question_detail)
public class ShowDetailActivity extends BaseActivity implements TokenHelper.TokenListener {
    private static final String TAG = "ShowDetailActivity";
    public static final int STATE_LOADING = 0;
    public static final int PAGE_SIZE_DEFAULT = 10;
    public static final int STATE_SUCCESS = 1;
    /**
     * Also used as the token-refresh type code, so that onTokenSuccess calls favorite() again.
     */
    public static final int REQUEST_FAV_LOGIN = 103;
    public static final int REQUEST_ANSWER = 2;
    /**
     * Token-refresh type code that makes onTokenSuccess call submitComment() again.
     */
    public static final int ACTION_UPLOAD = 5;
    public static final String EXTRA_QUESTION_ID_CAMEL = "questionId";
    public static final String EXTRA_SHOW_ID = "show_id";
    public static final String EXTRA_QUESTION_ID = "question_id";
    public static final String EXTRA_AT_USER_ID = "at_user_id";
    public static final String EXTRA_AT_USER_NAME = "at_user_name";
    public static final String EXTRA_SUBMIT_ANSWER = "submit_answer";
    public static final int REQUEST_PICK_PHOTOS = 6;
    /**
     * Id of the shown post, read from EXTRA_SHOW_ID in onCreate with -1 as the default; it keys
     * the count overrides and the detail and comment requests.
     */
    private int showId;
    /**
     * Signed-in user id parsed from shared preferences; it stays 0 when the preference is empty.
     */
    private int userId;
    @ViewInject(R.id.edit_content)
    private EditText commentInput;
    @ViewInject(R.id.btn_reply_submit)
    private TextView submitButton;
    @ViewInject(R.id.reply_pic_grid)
    private MenuGridView picGrid;
    @ViewInject(R.id.progress_text)
    private TextView progressText;
    @ViewInject(R.id.bottom_reply)
    private TextView replyButton;
    @ViewInject(R.id.progress_layout)
    private View progressLayout;
    @ViewInject(R.id.progress)
    private ProgressBar progressBar;
    /**
     * Side length in pixels of each cell in the picture picker grid, 20% of the screen width, e.g.
     * 216 for a 1080-pixel-wide screen.
     */
    private int imageSize;
    /**
     * Pictures picked for the next comment; the last entry is always the LocalMedia("")
     * placeholder shown as the add button, so the real picture count is size() - 1.
     */
    private List<LocalMedia> picList;
    private PicGridAdapter picAdapter;
    /**
     * User the comment is addressed to; 0 means none, and submitComment then sends no atUserid
     * parameter.
     */
    private int atUserId;
    private String pendingText;
    /**
     * Set while pictures upload or a comment is being posted; onSubmitClick ignores taps while it
     * is true, and the upload and submit callbacks clear it on failure or finish.
     */
    private boolean submitting;
    /**
     * Zero-based page of comments requested, reset to 0 on pull-down and incremented on pull-up;
     * rows is the page size sent with it.
     */
    private int page = 0;
    private int rows = 8;
    /**
     * Views from the current header row, captured in ShowListAdapter.getView so that favorite()
     * can update them directly after a successful request.
     */
    private TextView favCountView;
    private ImageView favIconView;
    private int favCount;
    /**
     * Favorite state and reply count written back to ShowFragment.countOverrides on exit; onCreate
     * starts from any earlier override for the same post.
     */
    private int favState = 0;
    private int replyCount = 0;
    /**
     * Local changes added to the server's comment and favorite counts when the header row is
     * drawn, so that counts stay right without reloading the detail.
     */
    private int commentDelta = 0;
    private int favDelta = 0;
    /**
     * Drop-down holding the delete action for the user's own comments, shown under the tapped menu
     * view.
     */
    private PopupWindow menuPopup;
    /**
     * Comment id and list position recorded when a comment's menu is tapped, read by the popup's
     * click handler.
     */
    private int selectedCommentId;
    /**
     * Index in picList of the picture now uploading; the upload listener advances it on each 100%
     * progress.
     */
    private int currentUploadIndex;
    /**
     * Remote paths of the pictures uploaded for the current comment, added before each upload
     * starts and sent by submitComment.
     */
    private List<String> uploadedPaths = new ArrayList<>();
    private String photoPath;
    private Map<String, String> extraCache;
    /**
     * Id taken from the loaded post, used in the request signatures and in the showid sent by
     * favorite's signature, confirmAnswer and submitComment.
     */
    private int showInfoId;
    /**
     * Kept so that onTokenSuccess can repeat confirmAnswer with the same answer after a token
     * refresh.
     */
    private int answerId;
    private int selectedIndex = -1;
    /**
     * Rows of the main list: index 0 holds the post (ShowInfo) once loaded, the rest hold
     * comments; ShowListAdapter shares this same list object.
     */
    private List<Object> items;
    private ShowInfo showInfo;
    /**
     * Arguments of the last delete request, kept so that onTokenSuccess can repeat it after a
     * token refresh.
     */
    private int deleteId;
    private int deletePosition;
    /**
     * Uploader and its session are created once in onCreate and reused for every picture.
     */
    public ImageUploader uploader;
    public UploadSession uploadSession;
    @ViewInject(R.id.top_quesiton_title)
    private TextView titleView;
    @ViewInject(R.id.resend)
    private TextView resendView;
    @ViewInject(R.id.bottom_view)
    private View bottomView;
    @ViewInject(R.id.answer_layout)
    private View answerLayout;
    @ViewInject(R.id.answer_list)
    private PullToRefreshListView answerList;
    @ViewInject(R.id.loading_layout)
    private LoadingView loadingView;
    @ViewInject(R.id.to_top)
    private ImageView toTopView;
    private ShowListAdapter showAdapter;
    /**
     * Base URLs returned with the post detail; relative avatar and picture paths are appended to
     * them.
     */
    private String userPhotoBase;
    private String imageBase;
    /**
     * Hides the upload progress panel whenever any message reaches this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
        }
    };

    /**
     * Scales from nothing to full size, with the pivot at the view's right edge and top.
     */
    ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
            0.0f);

    /**
     * Order matters: the token listener, row list and cache must exist before loadDetail can call
     * back into parseDetail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper.setOnTokenListener(this);
        items = new ArrayList<>();
        extraCache = new HashMap<>();
        // The stored id is read as a string so an empty value can be detected before parsing.
        String userIdString = String.valueOf(SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, ""));
        if (!TextUtils.isEmpty(userIdString)) {
            userId = Integer.valueOf(userIdString);
        }
        // The popup is built once; its single view opens the delete confirmation for whichever
        // comment's menu was tapped last.
        View menuView = LayoutInflater.from(this).inflate(R.layout.item_delete, null);
        menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        // A background drawable is set so that outside touches dismiss the popup on older platform
        // versions.
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(selectedCommentId, deletePosition);
                menuPopup.dismiss();
            }
        });
        answerList.setFocusable(false);
        resendView.setVisibility(View.GONE);
        // Earlier favorite and reply changes for this post, saved by saveAndFinish, are restored:
        // element 0 is favState and element 1 is replyCount.
        showId = getIntent().getIntExtra(EXTRA_SHOW_ID, -1);
        Integer[] override = ShowFragment.countOverrides.get(showId);
        if (override != null) {
            favState = override[0];
            replyCount = override[1];
        }
        loadingView.setVisibility(View.VISIBLE);
        // With no network the loading view shows state 2 and no request is made; otherwise state 0
        // is shown while loadDetail runs.
        if (YWChannel.getInstance().getNetWorkState().isNetWorkNull()) {
            loadingView.showLoading(2);
        } else {
            loadingView.showLoading(0);
            loadDetail();
        }
        imageSize = (int) (MainActivity.screenWidth * 0.2);
        picList = new ArrayList<>();
        // Seeds the add-button placeholder, which must stay the last picList entry.
        picList.add(new LocalMedia(""));
        picAdapter = new PicGridAdapter();
        picGrid.setAdapter(picAdapter);
        loadingView.setOnReloadLinstener(new LoadingView.OnReloadLinstener() {
            @Override
            public void onReload() {
                loadDetail();
            }
        });
        // The back-to-top button appears once the first visible row index reaches 6 and hides
        // below that or when a fling starts.
        answerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                if (state == SCROLL_STATE_FLING) {
                    toTopView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem >= 6) {
                    toTopView.setVisibility(View.VISIBLE);
                } else {
                    toTopView.setVisibility(View.GONE);
                }
            }
        });
        uploader = new ImageUploader();
        uploadSession = uploader.createSession(getApplicationContext());
        // Uploads are chained: each 100% progress advances currentUploadIndex and starts the next
        // picture, and after the last real picture the comment itself is posted.
        uploader.setUploadListener(new ImageUploader.UploadListener() {
            @Override
            public void onProgress(int progress) {
                // The label counts from 1 and excludes the placeholder, e.g. with two pictures
                // picList has size 3 and the first upload shows 1/2.
                int displayIndex = currentUploadIndex + 1;
                int total = picList.size() - 1;
                progressText.setText("正在上传图片(" + displayIndex + "/" + total + ")" + progress + "%");
                if (progress == 100) {
                    currentUploadIndex++;
                    Log.d(TAG, "onSuccess: currentIndex=" + currentUploadIndex);
                    // The last entry of picList is the "add picture" placeholder
                    if (currentUploadIndex < picList.size() - 1) {
                        uploadNextImage();
                    } else {
                        submitComment();
                        for (int i = 0; i < uploadedPaths.size(); i++) {
                            Log.d(TAG, "onProgress: " + uploadedPaths.get(i));
                        }
                    }
                }
            }

            @Override
            public void onStart() {

            }

            // On any failed upload the whole attempt is dropped: the progress panel hides, the
            // submit guard is released and the collected remote paths are cleared.
            @Override
            public void onFailure() {
                hideProgress();
                submitting = false;
                uploadedPaths.clear();
                showToast("上传图片失败,请重新选择图片");
            }
        });
        // Pull-down reloads from page 0 and replaces the rows; pull-up asks for the next page and
        // appends it.
        answerList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(ShowDetailActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                page = 0;
                loadComments(true);
                Log.d(TAG, "onPullDownToRefresh: 下拉");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d(TAG, "onPullUpToRefresh: 上拉");
                page++;
                loadComments(false);
            }
        });
        showAdapter = new ShowListAdapter(items);
        answerList.setAdapter(showAdapter);
        replyButton.setText("我要评论");
    }

    /**
     * Shows the upload progress panel with an empty label until the first progress update fills it
     * in.
     */
    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        progressText.setText("");
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        progressText.setText("");
    }

    /**
     * Text is required even when pictures are picked; with at least one real picture (picList size
     * over 1) the uploads run first, otherwise the comment is posted at once.
     */
    @Event(R.id.btn_reply_submit)
    private void onSubmitClick(View view) {
        if (!submitting) {
            if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                Toast.makeText(this, "评论不能为空", Toast.LENGTH_LONG).show();
            } else {
                submitting = true;
                // Paths from any earlier attempt are dropped so that only this attempt's uploads
                // are sent.
                uploadedPaths.clear();
                if (picList.size() > 1) {
                    currentUploadIndex = 0;
                    uploadNextImage();
                } else {
                    submitComment();
                }
                hideKeyboard();
            }
        }
    }

    /**
     * Builds a unique remote path from the upload prefix, the user id (or a random UUID when none
     * is stored), the current time and the local file name, records it in uploadedPaths, then
     * starts the upload.
     */
    private void uploadNextImage() {
        // Guards against an index past the list end; the listener itself stops before reaching the
        // placeholder.
        if (!picList.isEmpty() && picList.size() > currentUploadIndex) {
            String path = picList.get(currentUploadIndex).getPath();
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            String uploadPath = FileUtils.getUploadPrefix("questions/") + SharedPrefs.get(x.app(), AppContext.KEY_USER_ID,
                    UUID.randomUUID().toString()) + "_" + System.currentTimeMillis() + fileName;
            uploadedPaths.add(uploadPath);
            uploader.upload(uploadSession, uploadPath, path);
            showProgress();
        }
    }

    @Event(R.id.to_checkdetail_cancel)
    private void onCloseClick(View view) {
        saveAndFinish();
    }

    /**
     * Back is consumed here so that it first closes the comment panel instead of leaving the
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackKey();
            return true;
        }
        return false;
    }

    private void handleBackKey() {
        if (answerLayout.getVisibility() == View.VISIBLE) {
            answerLayout.setVisibility(View.GONE);
        } else {
            saveAndFinish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveAndFinish();
    }

    /**
     * Only non-zero values are written to countOverrides, and needsRefresh tells ShowFragment its
     * list is stale before the activity finishes.
     */
    private void saveAndFinish() {
        if (favState != 0 || replyCount != 0) {
            Integer[] overrideCounts = {favState, replyCount};
            ShowFragment.countOverrides.put(showId, overrideCounts);
            ShowFragment.needsRefresh = true;
        }
        this.finish();
    }

    /**
     * Does nothing until the post is loaded; with the IM kit ready and a stored user id and token
     * it wraps the post id in a custom card message and opens SendChoiceActivity, otherwise it
     * opens login.
     */
    @Event(R.id.ask_question_text)
    private void onShareClick(View view) {
        if (showInfo != null) {
            String userId = String.valueOf(SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, ""));
            String oAuthToken = String.valueOf(SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, ""));
            if (LoginSampleHelper.getInstance() != null && LoginSampleHelper.getInstance().getIMKit() != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oAuthToken)) {
                YWCustomMessageBody questionBody = new YWCustomMessageBody();
                JSONObject jsonObject = new JSONObject();
                // A JSONException is ignored, so the message is still sent with whatever fields
                // were put before it.
                try {
                    jsonObject.put("customizeMessageType", "card_question");
                    jsonObject.put("questId", showInfo.getID());
                } catch (JSONException e) {
                }
                questionBody.setContent(jsonObject.toString());
                questionBody.setSummary("[问答]");
                YWMessage message = YWMessageChannel.createCustomMessage(questionBody);
                Intent intent = new Intent(this, SendChoiceActivity.class);
                intent.putExtra("send_message", message);
                startActivity(intent);
            } else {
                Intent intentLogin = new Intent(this, LoginActivity.class);
                startActivityForResult(intentLogin, 888);
            }
        }
    }

    @Event(R.id.to_top)
    private void onScrollToTopClick(View view) {
        answerList.setSelection(0);
    }

    /**
     * Starting a plain comment clears atUserId so that the comment is not addressed to anyone.
     */
    @Event(R.id.reply_text)
    private void onCommentClick(View view) {
        atUserId = 0;
        choosePhoto();
    }

    /**
     * Camera and storage permissions are requested first; once granted the app directory is
     * created if missing and the comment panel opens. A denial does nothing.
     */
    private void choosePhoto() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermission(permissions, true, new PermissionCallback() {

            @Override
            public void onGranted() {
                File directory = new File(StoragePaths.getAppDirectory());
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                openCommentInput();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    /**
     * Without a stored account the login screen opens with request code 345, and onActivityResult
     * reopens the panel when login was not closed.
     */
    private void openCommentInput() {
        if (TextUtils.isEmpty(SharedPrefs.get(x.app(), AppContext.KEY_ACCOUNT, "").toString())) {
            gotoLogin(this, 345);
        } else {
            answerLayout.setVisibility(View.VISIBLE);
            commentInput.setHint("请输入您的评论");
        }
    }

    @Event(R.id.hide_input_view)
    private void onHideInputClick(View view) {
        answerLayout.setVisibility(View.GONE);
    }

    /**
     * Results without data are ignored. Branches are checked in order, so a crop result code is
     * handled by the crop branch before the request-code checks below it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == REQUEST_ANSWER) {
                CustomAnswer answer = (CustomAnswer) data.getSerializableExtra(EXTRA_SUBMIT_ANSWER);
                items.add(0, answer);
                showAdapter.notifyDataSetChanged();
            } else if (requestCode == 345 && resultCode != LoginActivity.RESULT_CLOSE) {
                answerLayout.setVisibility(View.VISIBLE);
            } else if (requestCode == 30) {
                photoPath = UriPathUtils.getPath(this, data.getData());
                if (photoPath != null) {
                    picAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 3) {
                // Request code 3 is the image selector opened by the add cell; its pictures are
                // appended in front of the placeholder.
                ArrayList<LocalMedia> picked = (ArrayList<LocalMedia>) data.getSerializableExtra("outputList");
                updatePicList(picked, false);
            } else if (resultCode == CropActivity.RESULT_CROP) {
                photoPath = data.getStringExtra(CropActivity.EXTRA_IMAGE_URI);
            } else if (requestCode == REQUEST_PICK_PHOTOS) {
                // List.remove(Object) relies on LocalMedia.equals, so an entry is removed only
                // when it compares equal to a LocalMedia built from the returned path.
                ArrayList<CharSequence> pic_paths = data.getCharSequenceArrayListExtra("pic_paths");
                for (CharSequence path : pic_paths) {
                    picList.remove(new LocalMedia(path.toString()));
                }
                picAdapter.notifyDataSetChanged();
            } else if (requestCode == ImagePreviewActivity.REQUEST_PREVIEW) {
                // The preview screen returns the full remaining selection, so it replaces the list
                // instead of extending it.
                List<LocalMedia> outputList = (List<LocalMedia>) data.getSerializableExtra("outputList");
                updatePicList(outputList, true);
            }
        }
    }

    /**
     * Keeps the placeholder last: append mode removes it, adds the new pictures and puts it back,
     * e.g. [a, +] plus [b, c] gives [a, b, c, +]; replace mode starts from an empty list.
     */
    private void updatePicList(List<LocalMedia> picked, boolean replace) {
        if (replace) {
            picList.clear();
        } else {
            picList.remove(picList.size() - 1);
        }
        picList.addAll(picked);
        picList.add(new LocalMedia(""));
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the show id, caches the decoded JSON on success and hands it to parseDetail; on a
     * network error the last cached copy is used, or the loading view shows state 1.
     */
    private void loadDetail() {
        RequestParams params = new RequestParams("http://api.example/applicationuser/v3/loadStudentShowDetail");
        params.addBodyParameter("showid", showId + "");
        // The cache key is the MD5 of the request text taken before the headers are added, so the
        // same post id always maps to the same cache file.
        final String cacheKey = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        Log.d(TAG, "loadData: url=" + params.toString());
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onResult(result);
            }

            public void onResult(String r) {
                try {
                    String json = ResponseDecoder.decode(r);
                    Log.d(TAG, "onSuccess: +" + json);
                    CacheFileUtils.saveCache(cacheDir, cacheKey, json);
                    parseDetail(json);
                } catch (Exception e) {
                    loadingView.showLoading(1);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Fall back to the cached response of the same request
                String response = CacheFileUtils.readCache(cacheDir + File.separator + cacheKey);
                if (!TextUtils.isEmpty(response))
                    parseDetail(response);
                else
                    loadingView.showLoading(1);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Loads one page of comments for the show, caching each decoded response under a key that
     * includes page and rows, so each page has its own cached copy.
     */
    private void loadComments(final boolean refresh) {
        RequestParams params = new RequestParams("http://api.example/applicationuser/v3/loadStudentShowComments");
        params.addBodyParameter("showid", showId + "");
        params.addBodyParameter("page", page + "");
        params.addBodyParameter("rows", rows + "");
        final String cacheKey = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        Log.d(TAG, "loadData: url=" + params.toString());
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onResult(result);
            }

            public void onResult(String r) {
                try {
                    String json = ResponseDecoder.decode(r);
                    Log.d(TAG, "onSuccess: +" + json);
                    CacheFileUtils.saveCache(cacheDir, cacheKey, json);
                    // A refresh first resets the rows to the post header alone, so the new first
                    // page replaces the old comments instead of following them.
                    if (refresh) {
                        items.clear();
                        items.add(showInfo);
                    }
                    parseComments(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On a network error the cached page is used if present; otherwise nothing changes and
            // only onFinished ends the refresh animation.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                String response = CacheFileUtils.readCache(cacheDir + File.separator + cacheKey);
                if (!TextUtils.isEmpty(response)) {
                    if (refresh) {
                        items.clear();
                        items.add(showInfo);
                    }
                    parseComments(response);
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                answerList.onRefreshComplete();
            }
        });
    }

    /**
     * Signs the current time with showInfoId; on success it bumps the local count and delta, marks
     * the post favorited and disables the icon, and error 10 refreshes the token so that the
     * request repeats.
     */
    private void favorite() {
        RequestParams params = new RequestParams("http://api.example/applicationuser/v3/studentFav");
        params.addBodyParameter("showid", showId + "");
        String ctime = System.currentTimeMillis() + "";
        String sign = MD5.md5(ctime + "|" + showInfoId);
        params.addBodyParameter("cTime", ctime);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadData: url=" + params.toString());
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onResult(result);
            }

            public void onResult(String r) {
                try {
                    String json = ResponseDecoder.decode(r);
                    Log.d(TAG, "onSuccess: +" + json);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ErrorCode>() {
                    }.getType();
                    ErrorCode errorCode = gson.fromJson(json, type);
                    if (errorCode.getErrorCode() == 0) {
                        favCount++;
                        favDelta++;
                        favState = 1;
                        favIconView.setImageResource(R.mipmap.fav_click);
                        // Removing the listener stops a second favorite request from the same
                        // icon.
                        favIconView.setOnClickListener(null);
                        favCountView.setText(favCount + "");
                    } else if (errorCode.getErrorCode() == 10) {
                        mHelper.refreshToken(REQUEST_FAV_LOGIN, ShowDetailActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Signs showInfoId, the answer id and the current time; success only redraws the list, and
     * error 10 refreshes the token with type 1 to repeat the call with the stored answerId.
     */
    private void confirmAnswer(int answerId) {
        this.answerId = answerId;
        String ctime = System.currentTimeMillis() + "";
        String sign = MD5.md5(showInfoId + "|" + answerId + "|" + ctime);
        RequestParams params = new RequestParams("http://api.example/applicationuser/v3/confirmStudentIdealAnswer");
        params.addBodyParameter("showid", showInfoId + "");
        params.addBodyParameter("aid", answerId + "");
        params.addBodyParameter("cTime", ctime);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onResult(result);
            }

            public void onResult(String r) {
                try {
                    String json = ResponseDecoder.decode(r);
                    Log.d(TAG, "onSuccess: +" + json);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ErrorCode>() {
                    }.getType();
                    ErrorCode errorCode = gson.fromJson(json, type);
                    switch (errorCode.getErrorCode()) {
                        case 0:
                            showAdapter.notifyDataSetChanged();
                            break;
                        case 10:
                            mHelper.refreshToken(1, ShowDetailActivity.this);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Splits a "|"-separated image string, skipping empty segments, and prefixes imageBase unless
     * addDefault is true; e.g. "a.jpg||b.jpg" gives two entries, imageBase + "a.jpg" and imageBase
     * + "b.jpg". Null input gives an empty list.
     */
    private List<LocalMedia> splitImages(String images, boolean addDefault) {
        List<LocalMedia> localMedias = new ArrayList<>();
        if (images != null) {
            String[] imagePaths = images.split("\\|");
            String path = null;
            for (int i = 0; i < imagePaths.length; i++) {
                if (!imagePaths[i].equals("")) {
                    path = imagePaths[i];
                    if (!addDefault) {
                        path = imageBase + path;
                    }
                    localMedias.add(new LocalMedia(path));
                }
            }
        }
        return localMedias;
    }

    /**
     * Code 0 stores the post, makes it the only row, records the base URLs, places the list
     * between the top and bottom bars, hides the loading view and loads the first comment page;
     * codes 1 and 2 show loading state 2, and 10 refreshes the token. Other codes change nothing.
     */
    private void parseDetail(String content) {
        Gson gson = new Gson();
        Type type = new TypeToken<ShowBase>() {
        }.getType();
        ShowBase data = gson.fromJson(content, type);
        switch (data.getErrorCode()) {
            case 0:
                showInfo = data.getModel();
                // Rows are reset here, so the comments loaded next are appended after a single
                // header.
                items.clear();
                items.add(showInfo);
                showAdapter.notifyDataSetChanged();
                showInfoId = showInfo.getID();
                titleView.setText("秀一秀详情");
                userPhotoBase = data.getUserphotoBase();
                imageBase = data.getImageBase();
                bottomView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                scrollLayoutParams.addRule(RelativeLayout.BELOW, R.id.top_view);
                scrollLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_view);
                answerList.setLayoutParams(scrollLayoutParams);
                loadingView.setVisibility(View.GONE);
                // page is still at its current value here, 0 on first load, so the first page
                // follows the header.
                loadComments(false);
                break;
            case 1:
            case 2:
                loadingView.showLoading(2);
                break;
            case 10:
                mHelper.refreshToken(0, this);
                break;
        }
    }

    /**
     * Code 0 appends the page's comments after the existing rows; code 10 refreshes the token with
     * type 10 so that the same page is requested again.
     */
    private void parseComments(String content) {
        Gson gson = new Gson();
        Type type = new TypeToken<ShowCommentBase>() {
        }.getType();
        ShowCommentBase data = gson.fromJson(content, type);
        switch (data.getErrorCode()) {
            case 0:
                List<ShowComment> commentList = data.getCommentList();
                items.addAll(commentList);
                showAdapter.notifyDataSetChanged();
                answerList.onRefreshComplete();
                break;
            case 10:
                mHelper.refreshToken(10, this);
                break;
        }
    }

    // Repeats the request that failed because the token had expired
    @Override
    public void onTokenSuccess(int type) {
        // Type codes map back to the failed request: 0 detail, 1 confirmAnswer, ACTION_UPLOAD
        // submitComment, 10 comments, 92 delete, REQUEST_FAV_LOGIN favorite.
        Log.d(TAG, "onSuccess: type=" + type);
        switch (type) {
            case 0:
                loadDetail();
                break;
            case 1:
                confirmAnswer(answerId);
                break;
            case ACTION_UPLOAD:
                submitComment();
                break;
            case 10:
                loadComments(false);
                break;
            case 92:
                deleteComment(deleteId, deletePosition);
                break;
            case REQUEST_FAV_LOGIN:
                favorite();
                break;
        }
    }

    @Override
    public void onTokenInvalid(int type) {

    }

    @Override
    public void onTokenFailed() {

    }

    /**
     * Stores its arguments so a token refresh can repeat the call, signs item type 4 with the
     * comment id and time, and shows the progress panel until the request ends.
     */
    private void deleteComment(int deleteId, final int position) {
        this.deleteId = deleteId;
        this.deletePosition = position;
        String ctime = System.currentTimeMillis() + "";
        // The signature string begins with the same item type 4 that is sent as itemtype.
        String sign = MD5.md5(4 + "|" + deleteId + "|" + ctime);
        RequestParams params = new RequestParams("http://api.example/applicationuser/v3/userDeleteItems");
        params.addBodyParameter("itemtype", "4");
        params.addBodyParameter("itemid", deleteId + "");
        params.addBodyParameter("cTime", ctime);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadData: url=" + params.toString());
        progressLayout.setVisibility(View.VISIBLE);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onResult(result);
            }

            public void onResult(String r) {
                try {
                    progressLayout.setVisibility(View.GONE);
                    String json = ResponseDecoder.decode(r);
                    Log.d(TAG, "onSuccess: +" + json);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ShowBase>() {
                    }.getType();
                    ShowBase data = gson.fromJson(json, type);
                    switch (data.getErrorCode()) {
                        // Success lowers both the saved reply count and the header's comment
                        // delta, then drops the row at the position captured when the menu was
                        // tapped.
                        case 0:
                            replyCount--;
                            commentDelta--;
                            items.remove(position);
                            showAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(data.getErrorInfo());
                            break;
                        case 10:
                            // Type 92 makes onTokenSuccess repeat the delete with the stored id
                            // and position.
                            mHelper.refreshToken(92, ShowDetailActivity.this);
                            break;
                    }
                } catch (Exception e) {
                    submitting = false;
                    progressLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressLayout.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.error_upload));
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                progressLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Asks for confirmation before deleting; only the positive button sends the request, and the
     * negative button just closes the dialog.
     */
    private void showDeleteDialog(final int commentId, final int position) {
        new AlertDialog.Builder(this)
                .setMessage("确定要删除这条评论？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    deleteComment(commentId, position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }
                ).show();
    }

    /**
     * Holds the single image view of a picture grid cell so that recycled cells skip findViewById.
     */
    class PicViewHolder {
        private ImageView picView;
    }

    /**
     * Shows a post's or comment's pictures at a size chosen by their count, and opens a
     * full-screen preview when one is tapped.
     */
    class PreviewGridAdapter extends BaseAdapter {
        private List<LocalMedia> picList;
        private int itemWidth;
        private int itemHeight;

        /**
         * One picture is 94% of the screen width and half as tall, e.g. 1015 by 507 on a
         * 1080-pixel screen; two are 45.8% square (494) and three 29.6% square (319). Other counts
         * leave both sizes at 0.
         */
        public PreviewGridAdapter(List<LocalMedia> list, boolean withImagePrefix) {
            picList = list;
            switch (list.size()) {
                case 1:
                    itemWidth = (int) (0.94 * MainActivity.screenWidth);
                    itemHeight = itemWidth / 2;
                    break;
                case 2:
                    itemWidth = (int) (0.458 * MainActivity.screenWidth);
                    itemHeight = itemWidth;
                    break;
                case 3:
                    itemWidth = (int) (0.296 * MainActivity.screenWidth);
                    itemHeight = itemWidth;
                    break;
            }
        }

        @Override
        public int getCount() {
            return picList.size();
        }

        @Override
        public Object getItem(int i) {
            return picList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            PicViewHolder holder;
            if (convertView == null) {
                holder = new PicViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.picView = (ImageView) convertView.findViewById(R.id.pic_imageview);
                convertView.setTag(holder);
            } else {
                holder = (PicViewHolder) convertView.getTag();
            }
            final LocalMedia localMedia = picList.get(position);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            holder.picView.setLayoutParams(layoutParams);
            Glide.with(viewGroup.getContext()).load(localMedia.getPath())
                    .placeholder(R.drawable.default_img_bg)
                    .dontAnimate()
                    .into(holder.picView);
            // Opens the preview in view-only mode at the tapped position, passing the whole list
            // as both the items and the selection.
            holder.picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ShowDetailActivity.this, ImagePreviewActivity.class);
                    i.putExtra("previewList", (ArrayList) picList);
                    i.putExtra("previewSelectList", (ArrayList) picList);
                    i.putExtra("position", position);
                    i.putExtra("only_preview", true);
                    startActivity(i);
                }
            });
            return convertView;
        }
    }

    /**
     * Forwards span clicks to a plain View.OnClickListener.
     */
    class ClickableLinkSpan extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener listener;

        public ClickableLinkSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "ClickableSpan: ");
            listener.onClick(view);
        }

        /**
         * The empty body leaves the paint unchanged, so the span gets none of ClickableSpan's
         * default link colour or underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {

        }
    }

    /**
     * Cached views of the post header row.
     */
    class ShowViewHolder {
        private CircleView avatarView;
        private TextView userNameView;
        private TextView timeView;
        private EmojiconTextView contentView;
        private TextView commentCountView;
        private TextView typeNameView;
        private TextView favTextView;
        private ImageView favIconView;
        private MenuGridView picGrid;
        private TextView replyAnswerView;
    }

    /**
     * Cached views of one comment row.
     */
    class AdoptViewHolder {
        private TextView userNameView;
        private TextView adoptView;
        private EmojiconTextView contentView;
        private TextView replyDateView;
        private ImageView replyIconView;
        private CircleView avatarView;
        private MenuGridView picGrid;
        private ProgressBar progressBar;
        private TextView menuView;
    }

    /**
     * Draws row 0 as the post header and every later row as a comment, reusing the activity's
     * items list directly.
     */
    class ShowListAdapter extends BaseAdapter {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private boolean showHeader;
        private int selectedPosition = -1;
        private List<Object> items;

        public ShowListAdapter(List<Object> data) {
            items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public void setShowHeader(boolean showHeader) {
            this.showHeader = showHeader;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Two view types let the list recycle header and comment rows separately, so a recycled
         * view's tag always matches the type of its position.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        // The first row shows the post itself, the following rows its comments
        @Override
        public int getItemViewType(int position) {
            return position > 0 ? TYPE_ITEM : TYPE_HEADER;
        }

        /**
         * Inflates or reuses a row by type, then binds it; the header branch also stores the
         * favorite views and count on the activity for favorite() to update.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup group) {
            int type = getItemViewType(position);
            ShowViewHolder holder = null;
            final AdoptViewHolder commentHolder;
            if (convertView == null) {
                if (type == TYPE_HEADER) {
                    holder = new ShowViewHolder();
                    commentHolder = null;
                    convertView = getLayoutInflater().inflate(R.layout.show_detail_item, null);
                    holder.avatarView = (CircleView) convertView.findViewById(R.id.img_icon);
                    holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
                    holder.timeView = (TextView) convertView.findViewById(R.id.time_txt);
                    holder.contentView = (EmojiconTextView) convertView.findViewById(R.id.content_text);
                    holder.commentCountView = (TextView) convertView.findViewById(R.id.offer_score);
                    holder.favTextView = (TextView) convertView.findViewById(R.id.fav_text);
                    holder.favIconView = (ImageView) convertView.findViewById(R.id.fav_icon);
                    holder.typeNameView = (TextView) convertView.findViewById(R.id.type_name);
                    holder.picGrid = (MenuGridView) convertView.findViewById(R.id.question_pic_grid);
                    holder.replyAnswerView = (TextView) convertView.findViewById(R.id.replay_answer);
                    convertView.setTag(holder);
                } else {
                    commentHolder = new AdoptViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.adopt_item, null);
                    commentHolder.replyIconView = (ImageView) convertView.findViewById(R.id.reply_icon);
                    commentHolder.avatarView = (CircleView) convertView.findViewById(R.id.img_icon);
                    commentHolder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
                    commentHolder.adoptView = (TextView) convertView.findViewById(R.id.adopt);
                    commentHolder.contentView = (EmojiconTextView) convertView.findViewById(R.id.content_text);
                    commentHolder.replyDateView = (TextView) convertView.findViewById(R.id.reply_date);
                    commentHolder.picGrid = (MenuGridView) convertView.findViewById(R.id.answer_pic_grid);
                    commentHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                    commentHolder.menuView = (TextView) convertView.findViewById(R.id.menu);
                    convertView.setTag(commentHolder);

                }
            } else {
                if (type == TYPE_HEADER) {
                    holder = (ShowViewHolder) convertView.getTag();
                    commentHolder = null;
                } else {
                    commentHolder = (AdoptViewHolder) convertView.getTag();
                }
            }
            if (type == TYPE_HEADER) {
                final ShowInfo info = (ShowInfo) items.get(position);
                final String content = BinaryCodec.binaryToText(info.getSHOW_CONTENT());
                // Visibility is decided from the raw field, while the displayed text is the
                // BinaryCodec-decoded form.
                if (TextUtils.isEmpty(info.getSHOW_CONTENT())) {
                    holder.contentView.setVisibility(View.GONE);
                } else {
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setText(content);
                }
                // The header's reply heading appears only when at least one comment row follows
                // it.
                if (items.size() == 1) {
                    holder.replyAnswerView.setVisibility(View.GONE);
                } else {
                    holder.replyAnswerView.setVisibility(View.VISIBLE);
                }
                holder.contentView.setText(content);
                String avatarUrl;
                // Avatars starting with "http" are used as they are; any other value is appended
                // to userPhotoBase.
                if (info.getUSER_PHOTO() != null && info.getUSER_PHOTO().startsWith("http")) {
                    avatarUrl = info.getUSER_PHOTO();
                } else {
                    avatarUrl = userPhotoBase + info.getUSER_PHOTO();
                }
                Glide.with(group.getContext()).load(avatarUrl)
                        .placeholder(R.drawable.default_img_bg)
                        .error(R.drawable.aliwx_head_default)
                        .dontAnimate()
                        .into(holder.avatarView);
                holder.userNameView.setText(info.getUSER_NAME());
                holder.userNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserNavigator.openUserPage(info.getUSER_ID() + "", ShowDetailActivity.this);
                    }
                });
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserNavigator.openUserPage(info.getUSER_ID() + "", ShowDetailActivity.this);
                    }
                });
                holder.typeNameView.setText(info.getSHOW_TYPE_NAME());
                // Shown counts are the server's values plus local deltas, e.g. 5 comments from the
                // server and one posted here give commentDelta 1 and a display of 6.
                holder.favTextView.setText(info.getFAV_COUNT() + favDelta + "");
                int commentCount = info.getCOMMENT_COUNT() + commentDelta;
                holder.commentCountView.setText(commentCount + "");
                holder.timeView.setText(TimeFormatUtils.formatTime(info.getCREATE_TIME()));
                // The picture grid gets one column per picture and is hidden when the post has
                // none.
                List imageList = splitImages(info.getIMAGES(), false);
                if (!imageList.isEmpty()) {

                    PreviewGridAdapter previewAdapter = new PreviewGridAdapter(imageList, false);
                    holder.picGrid.setNumColumns(imageList.size());
                    holder.picGrid.setAdapter(previewAdapter);
                    holder.picGrid.setVisibility(View.VISIBLE);
                } else {
                    holder.picGrid.setVisibility(View.GONE);
                }
                favCount = info.getFAV_COUNT() + favDelta;
                favCountView = holder.favTextView;
                favIconView = holder.favIconView;
                // A positive favDelta means this screen already favorited the post, so it is drawn
                // as favorited whatever the server's CAN_FAV says; 0 means the user may still
                // favorite it.
                int canFav = favDelta > 0 ? 1 : info.getCAN_FAV();
                if (canFav == 0) {
                    holder.favIconView.setImageResource(R.mipmap.fav_nor);
                    holder.favIconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            favorite();
                        }
                    });
                } else {
                    holder.favIconView.setImageResource(R.mipmap.fav_click);
                    holder.favIconView.setOnClickListener(null);
                }
            } else {
                final ShowComment comment = (ShowComment) items.get(position);
                commentHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserNavigator.openUserPage(comment.getUSER_ID() + "", ShowDetailActivity.this);
                    }
                });
                commentHolder.userNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserNavigator.openUserPage(comment.getUSER_ID() + "", ShowDetailActivity.this);
                    }
                });
                // The user's own comments get a red name and a visible menu that leads to delete.
                if (comment.getIS_MYSELF() == 1) {
                    commentHolder.userNameView.setTextColor(Color.RED);
                } else {
                    commentHolder.userNameView.setTextColor(Color.parseColor("#666666"));
                }
                commentHolder.userNameView.setText(comment.getUSER_NAME());
                // LinkMovementMethod lets clickable spans in the comment text receive taps.
                commentHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                String content = BinaryCodec.binaryToText(comment.getCOMMENT_CONTENT());
                if (TextUtils.isEmpty(comment.getCOMMENT_CONTENT())) {
                    commentHolder.contentView.setVisibility(View.GONE);
                } else {
                    commentHolder.contentView.setVisibility(View.VISIBLE);
                    commentHolder.contentView.setText(content);
                }
                if (comment.getIS_MYSELF() == 1) {
                    commentHolder.menuView.setVisibility(View.VISIBLE);
                } else {
                    commentHolder.menuView.setVisibility(View.GONE);
                }
                // Tapping the menu shows the delete popup and records which comment and row it
                // applies to.
                commentHolder.menuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menuPopup.showAsDropDown(view);
                        selectedCommentId = comment.getID();
                        deletePosition = position;
                    }
                });
                commentHolder.replyDateView.setText(TimeFormatUtils.formatTime(comment.getCREATE_TIME()));
                String avatarUrl;
                if (comment.getUSER_PHOTO() != null && comment.getUSER_PHOTO().startsWith("http")) {
                    avatarUrl = comment.getUSER_PHOTO();
                } else {
                    avatarUrl = userPhotoBase + comment.getUSER_PHOTO();
                }
                Glide.with(group.getContext()).load(avatarUrl)
                        .placeholder(R.drawable.default_img_bg)
                        .error(R.drawable.aliwx_head_default)
                        .dontAnimate()
                        .into(commentHolder.avatarView);
                // Every comment row gets a grid sized by its picture count.
                List imageList = splitImages(comment.getIMAGES(), false);
                PreviewGridAdapter previewAdapter = new PreviewGridAdapter(imageList, false);
                commentHolder.picGrid.setNumColumns(imageList.size());
                commentHolder.picGrid.setAdapter(previewAdapter);

            }
            return convertView;
        }
    }

    /**
     * Drives the picture picker under the comment box, reading the activity's picList; the last
     * cell is always the add button.
     */
    class PicGridAdapter extends BaseAdapter {
        public PicGridAdapter() {
        }

        @Override
        public int getCount() {
            return picList.size();
        }

        @Override
        public Object getItem(int i) {
            return picList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            PicViewHolder holder;
            if (convertView == null) {
                holder = new PicViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.picView = (ImageView) convertView.findViewById(R.id.pic_imageview);
                convertView.setTag(holder);
            } else {
                holder = (PicViewHolder) convertView.getTag();
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = imageSize;
            layoutParams.height = imageSize;
            holder.picView.setLayoutParams(layoutParams);
            // The last cell is the "add picture" button
            if (position == picList.size() - 1) {
                holder.picView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.picView.setBackgroundResource(R.drawable.add_pic_selector);
                convertView.findViewById(R.id.pic_add_text).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.pic_add_text).setVisibility(View.GONE);
                Glide.with(viewGroup.getContext()).load(picList.get(position).getPath())
                        .placeholder(R.drawable.default_img_bg)
                        .dontAnimate()
                        .override(imageSize, imageSize)
                        .into(holder.picView);
            }
            holder.picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A real picture opens the preview on a copy of the list without the
                    // placeholder, so the preview's result can replace picList whole.
                    if (position < picList.size() - 1) {
                        List previewList = new ArrayList();
                        previewList.addAll(picList);
                        previewList.remove(picList.size() - 1);
                        ImagePreviewActivity.startPreview(ShowDetailActivity.this, previewList, previewList, ImageSelectorActivity.MAX_SELECT_NUM, position);
                    } else {
                        // A size of 4 means three real pictures plus the placeholder, the limit;
                        // otherwise the selector opens with the number already picked and request
                        // code 3.
                        if (picList.size() >= 4) {
                            showToast("最多可上传3张图片");
                        } else {
                            Intent intent = new Intent(ShowDetailActivity.this, ImageSelectorActivity.class);
                            intent.putExtra("extra_already_num", picList.size() - 1);
                            startActivityForResult(intent, 3);
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Hides the soft keyboard using the comment box's window token.
     */
    public void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    /**
     * Posts only when there is text or at least one uploaded picture; it signs the channel, time
     * and showInfoId, sends the text in BinaryCodec form with the first three uploaded paths, and
     * on success puts the new comment right under the header.
     */
    private void submitComment() {
        if (!TextUtils.isEmpty(commentInput.getText().toString().trim()) || !uploadedPaths.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            String ctime = System.currentTimeMillis() + "";
            String sign = MD5.md5(getResources().getString(R.string.suny_channel) + "|" + ctime + "|" + showInfoId);
            RequestParams params = new RequestParams("http://api.example/applicationuser/v3/submitStudentShowComment");
            params.addBodyParameter("channelid", getResources().getString(R.string.suny_channel));
            params.addBodyParameter("showid", showInfoId + "");
            String content = "";
            if (!TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                content = BinaryCodec.textToBinary(commentInput.getText().toString());
            }
            params.addBodyParameter("comment_text", content);
            // At most three uploaded images are sent, separated by "|"
            StringBuilder picBuilder = new StringBuilder();
            if (!uploadedPaths.isEmpty()) {
                for (int i = 0; i < uploadedPaths.size(); i++) {
                    if (i < 3) {
                        picBuilder.append(uploadedPaths.get(i).replace("questions/", ""));
                        if (i != 2) {
                            picBuilder.append("|");
                        }
                    }
                }
            }
            String imgStr = picBuilder.toString();
            if (imgStr.endsWith("|")) {
                imgStr = imgStr.substring(0, imgStr.length() - 1);
            }
            params.addBodyParameter("images", imgStr);
            if (atUserId != 0) {
                params.addBodyParameter("atUserid", atUserId + "");
            }
            params.addBodyParameter("cTime", ctime);
            params.addBodyParameter("sign", sign);
            params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
            params.addHeader("Content-Type", "application/json;charset=UTF-8");
            Log.d(TAG, "loadData: url=" + params.toString());
            // The button is disabled until a callback re-enables it, preventing a second post
            // while this one runs.
            submitButton.setEnabled(false);
            submitting = true;
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    onResult(result);
                }

                public void onResult(String r) {
                    submitButton.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                    try {
                        String json = ResponseDecoder.decode(r);
                        Log.d(TAG, "onSuccess: +" + json);
                        Gson gson = new Gson();
                        Type type = new TypeToken<AddShowCommentBase>() {
                        }.getType();
                        AddShowCommentBase data = gson.fromJson(json, type);
                        switch (data.getErrorCode()) {
                            case 0:
                                // The server's new comment is marked as the user's own and
                                // inserted at index 1 so that it sits right after the header.
                                ShowComment answer = data.getModel();
                                answer.setIS_MYSELF(1);
                                items.add(1, answer);
                                showAdapter.notifyDataSetChanged();
                                answerList.setSelection(0);
                                answerList.smoothScrollTo(1);
                                answerLayout.setVisibility(View.GONE);
                                commentInput.setText("");
                                // The picker is reset to the placeholder alone, ready for the next
                                // comment.
                                picList.clear();
                                picList.add(new LocalMedia(""));
                                picAdapter.notifyDataSetChanged();
                                submitting = false;
                                replyCount++;
                                commentDelta++;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 9:
                                showToast(data.getErrorInfo());
                                break;
                            case 10:
                                // After a token refresh submitComment runs again with the same
                                // uploadedPaths, so pictures are not uploaded twice.
                                mHelper.refreshToken(ACTION_UPLOAD, ShowDetailActivity.this);
                                break;
                        }
                    } catch (Exception e) {
                        submitting = false;
                        progressLayout.setVisibility(View.GONE);
                        e.printStackTrace();
                        showToast("提交答案失败！");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    submitButton.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                    submitting = false;
                    showToast("提交答案失败！");
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                    submitButton.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                    submitting = false;
                }

                // onFinished re-enables the button and clears the guard after every outcome, so a
                // later submit is never blocked.
                @Override
                public void onFinished() {
                    submitButton.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                    submitting = false;
                }
            });
        }
    }

    /**
     * Returns the text with its first name.length() + 1 characters coloured red and clickable,
     * opening the given user's page; for a three-letter name the span covers indexes 0 to 3.
     */
    private SpannableString buildLinkSpan(String text, String name, final int userId) {
        View.OnClickListener linkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserNavigator.openUserPage(userId + "", ShowDetailActivity.this);
            }
        };
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED),
                0, name.length() + 1,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableLinkSpan(linkClickListener),
                0, name.length() + 1,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
