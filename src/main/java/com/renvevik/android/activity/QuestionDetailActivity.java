/*
 * Shows one question with a paged list of its answers, and lets the user reply, adopt an answer or
 * delete their own answer. loadQuestion fetches the question, and parseQuestion places it at index
 * 0 of answerItems. loadAnswers then appends pages of answers after it, and AnswerAdapter draws
 * one header row followed by answer rows. A reply first uploads up to three picked pictures one at
 * a time through ImageUploader, then submitAnswer posts the text with the uploaded paths. Any
 * request that gets error code 10 asks mHelper for a new token and replays itself through
 * onTokenSuccess by a type tag; counters changed here are written back to the two list fragments'
 * static maps on exit.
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
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.renvevik.android.entry.CustomAnserBase;
import com.renvevik.android.entry.ErrorCode;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.ReplyAnswer;
import com.renvevik.android.entry.ShowBase;
import com.renvevik.android.fragment.MyQuestionFragment;
import com.renvevik.android.fragment.QuestionFragment;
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
import com.taobao.openimui.entity.CustomQuestion;
import com.taobao.openimui.entity.QuestionBase;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.taobao.openimui.sample.SendChoiceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 问题详情并且回复
 */
@ContentView(R.layout.question_detail)
public class QuestionDetailActivity extends BaseActivity implements TokenHelper.TokenListener {
    private static final String TAG = "QuestionDetailActivity";

    /**
     * Tags passed to mHelper.refreshToken. onTokenSuccess switches on them to replay the request
     * that got error code 10; the delete request uses the literal 92 for the same purpose.
     */
    public static final int TYPE_LOAD_QUESTION = 0;//加载题干
    public static final int TYPE_LOAD_ANSWERS = 10;//加载答案列表
    public static final int TYPE_ADOPT = 1;
    /**
     * Request code whose result carries a serialized CustomAnswer under EXTRA_SUBMIT_ANSWER, which
     * onActivityResult inserts into answerItems.
     */
    public static final int REQUEST_ANSWER = 0x2;
    public static final int TYPE_SUBMIT = 5;
    public static final String EXTRA_QUESTION_ID = "questionId";
    public static final String KEY_QUESTION_ID = "question_id";
    public static final String EXTRA_AT_USER_ID = "at_user_id";
    public static final String EXTRA_AT_USER_NAME = "at_user_name";
    public static final String EXTRA_SUBMIT_ANSWER = "submit_answer";
    /**
     * Request code whose result lists picture paths under "pic_paths". Each is removed from
     * mediaList by equality with a new LocalMedia built from that path.
     */
    public static final int REQUEST_DELETE_PICS = 6;

    @ViewInject(R.id.edit_content)
    private EditText answerInput;//回复答案的输入
    @ViewInject(R.id.btn_reply_submit)
    private TextView submitButton;
    @ViewInject(R.id.reply_pic_grid)
    private MenuGridView picGrid;
    @ViewInject(R.id.progress_text)
    private TextView uploadText;

    /**
     * Pictures chosen for the reply, kept followed by one LocalMedia with an empty path that
     * PicGridAdapter draws as the add button. The number of real pictures is therefore size() - 1.
     */
    private List<LocalMedia> mediaList;
    private PicGridAdapter picAdapter;
    /**
     * Id of the user the reply is addressed to. 0 means a plain answer, and submitAnswer sends
     * atUserid only when it is non-zero.
     */
    private int atUserId;
    private int questionId;
    private String picStr;
    /**
     * Blocks a second submit while pictures upload or the answer request is in flight. It is
     * cleared on upload failure and in the end callbacks of submitAnswer.
     */
    private boolean isSubmitting;
    private String imageBase;
    private int currentUserId;
    @ViewInject(R.id.progress_layout)
    private View progressLayout;
    @ViewInject(R.id.progress)
    private ProgressBar progressBar;

    /**
     * Edge of each square cell in the reply picture grid, a fifth of the screen width: 216 on a
     * 1080-pixel screen.
     */
    private int picSize;

    /**
     * 删除答案。
     */
    private static final String URL_DELETE_ANSWER = "http://www.app.example/applicationuser/v3/userDeleteItems";
    private static final String URL_CONFIRM_ADOPT = "http://www.app.example/applicationuser/v3/confirmStudentIdealAnswer";
    private static final String URL_LOAD_QUESTION = "http://www.app.example/applicationuser/v3/loadStudentQuestionDetail";
    private static final String URL_LOAD_ANSWERS = "http://www.app.example/applicationuser/v3/loadStudentQuestionAnswers";
    private static final String URL_SUBMIT_ANSWER = "http://www.app.example/applicationuser/v3/submitStudentAnswer";
    @ViewInject(R.id.top_quesiton_title)
    private TextView titleText;
    /**
     * Zero-based page of answers to request next. Pull-down resets it to 0, pull-up increments it,
     * and parseAnswers steps it back when a later page comes back empty.
     */
    private int pageIndex = 0;
    private int pageSize = 8;
    /**
     * Set when the logged-in user wrote the question; AnswerAdapter offers the adopt button only
     * to the owner.
     */
    private boolean isQuestionOwner;
    @ViewInject(R.id.resend)
    private TextView resendButton;
    /**
     * Id reported by the loaded question itself. Adopt and submit use it, while the load requests
     * use questionId from the intent.
     */
    private int loadedQuestionId;
    private CustomQuestion question;
    /**
     * Answer totals, seeded in onCreate from QuestionFragment.questionStatusMap and
     * MyQuestionFragment.answerStatusMap. Each successful submit or delete moves them by one, and
     * saveStateAndFinish stores them back.
     */
    private int answerCount = 0;
    private int myAnswerCount = 0;
    @ViewInject(R.id.bottom_view)
    private View bottomView;
    /**
     * Set to 1 after a successful adopt, so saveStateAndFinish reports the change even when no
     * answer was added or removed.
     */
    private int adoptedFlag = 0;
    private int myAdoptedFlag = 0;
    /**
     * Net answers added minus deleted on this screen. answerDelta is also added to the server's
     * REPLY_COUNT in the header row, so one submit on a question with 5 replies shows 6. A delta
     * of zero with no adopt means nothing is written back on exit.
     */
    private int answerDelta = 0;
    private int myAnswerDelta = 0;

    /**
     * Popup holding a single delete action, anchored under an answer's menu. pendingAnswerId and
     * deletePosition record which answer's menu opened it.
     */
    private PopupWindow deletePopup;
    private int pendingAnswerId;

    /**
     * One uploader and one session serve every picture; the listener set in onCreate drives the
     * chain of uploads.
     */
    public ImageUploader imageUploader;
    public UploadSession uploadSession;
    /**
     * Index into mediaList of the picture currently uploading.
     */
    private int uploadIndex;
    /**
     * Remote paths in upload order, each added before its upload starts. submitAnswer joins them
     * into the images parameter, so they survive a token-refresh replay. They are cleared only at
     * the next submit or on upload failure.
     */
    private List<String> uploadedPaths = new ArrayList<>();

    /**
     * Arguments of the last adopt and delete requests, kept so onTokenSuccess can replay them
     * after a token refresh.
     */
    private int adoptAnswerId;
    private int deleteItemId;
    private int deletePosition;
    /**
     * 悬浮窗口
     */
    public View floatingView;

    @ViewInject(R.id.answer_layout)
    private View answerLayout;
    @ViewInject(R.id.answer_list)
    private PullToRefreshListView answerList;
    @ViewInject(R.id.loading_layout)
    private LoadingView loadingView;
    @ViewInject(R.id.to_top)
    private ImageView toTopButton;

    private int questionStatus;
    /**
     * Row of the answer adopted during this visit, or -1. It takes the value of
     * pendingAdoptPosition (the row whose button was tapped) only once the server confirms. Any
     * value above 0 makes AnswerAdapter mark that row and hide the adopt button on the others.
     */
    private int adoptPosition = -1;
    private int pendingAdoptPosition = -1;
    private AnswerAdapter answerAdapter;

    private String pickedImagePath;
    private Map<String, String> extraParams;
    /**
     * Backing list shared with AnswerAdapter. Index 0 holds the CustomQuestion and every later
     * index a CustomAnswer; getItemViewType and the delete loop both rely on this layout.
     */
    private List<Object> answerItems;
    private ImageOptions avatarOptions;
    private ImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper.setOnTokenListener(this);
        answerItems = new ArrayList<>();
        extraParams = new HashMap<>();
        // The user id is read as text. When none is stored, currentUserId stays 0 and the
        // ownership check in parseQuestion compares against 0.
        String currentUserIdStr = String.valueOf(SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, ""));
        if (!TextUtils.isEmpty(currentUserIdStr)) {
            currentUserId = Integer.valueOf(currentUserIdStr);
        }

        View view = LayoutInflater.from(this).inflate(R.layout.item_delete, null);
        deletePopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        deletePopup.setFocusable(true);
        deletePopup.setOutsideTouchable(true);
        // 加上这一句，点击外侧就可以关闭掉popupwindow
        deletePopup.setBackgroundDrawable(new BitmapDrawable());

        // Tapping the popup asks for confirmation for the answer whose menu last opened it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteAnswer(pendingAnswerId, deletePosition);
                deletePopup.dismiss();
            }
        });

        answerList.setFocusable(false);

        avatarOptions = new ImageOptions.Builder().setPlaceholderScaleType
                (ImageView.ScaleType.CENTER_CROP)
                .setImageScaleType(ImageView.ScaleType
                        .CENTER_CROP).build();

        imageOptions = new ImageOptions.Builder().setPlaceholderScaleType
                (ImageView.ScaleType
                        .MATRIX).setFailureDrawableId(R.drawable.aliwx_head_default)
                .setImageScaleType(ImageView
                        .ScaleType.FIT_XY).build();

        // Counts the list screens already recorded for this question become the starting totals,
        // so repeat visits keep adjusting the same numbers.
        questionId = getIntent().getIntExtra(EXTRA_QUESTION_ID, 0);
        Integer[] savedStatus = QuestionFragment.questionStatusMap.get(questionId);
        if (savedStatus != null) {
            answerCount = savedStatus[0];
        }
        Integer[] savedMyStatus = MyQuestionFragment.answerStatusMap.get(questionId);
        if (savedMyStatus != null) {
            myAnswerCount = savedMyStatus[0];
        }

        loadingView.setVisibility(View.VISIBLE);
        // With no network the question is not requested at all. The reload listener below is then
        // the only way to retry.
        if (YWChannel.getInstance().getNetWorkState().isNetWorkNull()) {
            loadingView.showLoading(2);
        } else {
            loadingView.showLoading(0);
            loadQuestion(questionId);
        }

        picSize = (int) (MainActivity.screenWidth * 0.2);
        mediaList = new ArrayList<>();
        // The empty-path entry is the add-picture cell and is kept last.
        mediaList.add(new LocalMedia(""));
        picAdapter = new PicGridAdapter();
        picGrid.setAdapter(picAdapter);

        // Reload repeats only the question request; answers follow from its success.
        loadingView.setOnReloadLinstener(new LoadingView.OnReloadLinstener() {
            @Override
            public void onReload() {
                loadQuestion(questionId);
            }
        });

        // The back-to-top button appears once the first visible row index reaches 6 and is hidden
        // whenever a fling starts.
        answerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    toTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem >= 6) {
                    toTopButton.setVisibility(View.VISIBLE);
                } else {
                    toTopButton.setVisibility(View.GONE);
                }

            }
        });

        imageUploader = new ImageUploader();
        uploadSession = imageUploader.createSession(getApplicationContext());
        imageUploader.setUploadListener(new ImageUploader.UploadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
                // Shown as a 1-based position out of the real picture count, e.g. "(1/2)50%" while
                // the first of two pictures uploads.
                int currentIndex = uploadIndex + 1;
                int totalCount = mediaList.size() - 1;
                uploadText.setText("正在上传图片(" + currentIndex + "/" + totalCount + ")" + progress + "%");
                // Only a value of exactly 100 advances the chain. With two pictures mediaList has
                // size 3. After the first upload uploadIndex becomes 1, which is below 2, so the
                // second uploads. After the second it is 2 and submitAnswer runs.
                if (progress == 100) {
                    hideUploadProgress();
                    uploadIndex++;
                    Log.d(TAG, "onSuccess: currentIndex=" + uploadIndex);
                    if (uploadIndex < mediaList.size() - 1) {
                        uploadNextImage();
                    } else {
                        submitAnswer();
                        for (int i = 0; i < uploadedPaths.size(); i++) {
                            Log.d(TAG, "onProgress: " + uploadedPaths.get(i));
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                // A failed picture aborts the whole reply. The guard is lifted and the collected
                // paths are dropped, so the next submit starts again from the first picture.
                hideUploadProgress();
                isSubmitting = false;
                uploadedPaths.clear();
                showToast("上传图片失败,请重新选择图片");
            }
        });

        answerList.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The pull header shows the time of the latest refresh.
                        String label = DateUtils.formatDateTime(QuestionDetailActivity.this, System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                        // Pull-down restarts at page 0. loadAnswers(true) clears the list and puts
                        // the question back before adding the first page.
                        pageIndex = 0;
                        loadAnswers(true);
                        Log.d(TAG, "onPullDownToRefresh: 下拉");
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        Log.d(TAG, "onPullUpToRefresh: 上拉");
                        // Pull-up asks for the next page and appends it to the rows already shown.
                        pageIndex++;
                        loadAnswers(false);
                    }
                });

        answerAdapter = new AnswerAdapter(answerItems);
        answerList.setAdapter(answerAdapter);
    }


    /**
     * progressLayout is the same overlay used by deleteAnswer and the submit request.
     */
    private void showUploadProgress() {
        progressLayout.setVisibility(View.VISIBLE);
        uploadText.setText("");
    }

    private void hideUploadProgress() {
        progressLayout.setVisibility(View.GONE);
        uploadText.setText("");
    }

    @Event(R.id.btn_reply_submit)
    private void onSubmitClick(View view) {
        // Blank text stops the submit before anything is uploaded. If there are pictures
        // (mediaList larger than the single add cell), uploading starts at index 0 and
        // submitAnswer runs only after the last one finishes; otherwise the answer is posted at
        // once.
        if (!isSubmitting) {
            String text = answerInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(QuestionDetailActivity.this, "答案文本不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            isSubmitting = true;
            uploadedPaths.clear();
            if (mediaList.size() > 1) {
                uploadIndex = 0;
                uploadNextImage();
            } else {
                submitAnswer();
            }
            hideKeyboard();
        }
    }

    private void uploadNextImage() {
        if (!mediaList.isEmpty() && mediaList.size() > uploadIndex) {
            // The remote path joins the questions/ upload prefix, the stored user id (a random
            // UUID when none is stored), "_", the current time in milliseconds and the local file
            // name, as in <prefix><id>_<millis>photo.jpg. The size check keeps uploadIndex inside
            // the list.
            String path = mediaList.get(uploadIndex).getPath();
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            String uploadPath = FileUtils.getUploadPrefix("questions/") + SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, UUID.randomUUID().toString()) + "_" + System.currentTimeMillis() + fileName;
            uploadedPaths.add(uploadPath);
            imageUploader.upload(uploadSession, uploadPath, path);
            showUploadProgress();
        }
    }

    @Event(R.id.to_top)
    private void onScrollTopClick(View view) {
        answerList.setSelection(0);
    }

    @Event(R.id.btn_pic)
    private void onAnswerClick(View view) {
        // Reset so an answer started from the main button is addressed to no one. The reply icon
        // on an answer row sets atUserId before entering the same permission flow.
        atUserId = 0;
        requestPickPermission();
    }

    /**
     * Camera and storage permissions must both be granted before the answer panel opens, and a
     * denial does nothing. The app directory is created if it is missing.
     */
    private void requestPickPermission() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                File file = new File(StoragePaths.getAppDirectory());
                if (!file.exists()) {
                    file.mkdirs();
                }
                checkLoginAndShowPanel();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    private void checkLoginAndShowPanel() {
        // Without a stored token the login screen opens with request code 345. onActivityResult
        // opens the panel when that login returns with any result other than RESULT_CLOSE.
        String token = SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "").toString();
        if (TextUtils.isEmpty(token)) {
            gotoLogin(this, 345);
        } else {
            answerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Event(R.id.btn_cancel)
    private void onCloseAnswerPanelClick(View view) {
        answerLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an Intent are ignored for every request code. The branches are tested in
        // order, and the crop branch matches on the result code whatever the request code.
        if (data != null) {
            if (requestCode == REQUEST_ANSWER) {
                // result after submit new answer
                CustomAnswer answer = (CustomAnswer) data.getSerializableExtra(EXTRA_SUBMIT_ANSWER);
                answerItems.add(0, answer);
                answerAdapter.notifyDataSetChanged();
            } else if (requestCode == 345 && resultCode != LoginActivity.RESULT_CLOSE) {
                answerLayout.setVisibility(View.VISIBLE);
            } else if (requestCode == 30) {
                // A gallery pick under request code 30 is resolved to a file path; the grid
                // refreshes only when a path is found.
                pickedImagePath = UriPathUtils.getPath(this, data.getData());
                if (pickedImagePath != null) {
                    picAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 3) {
                // Selector results are appended to the pictures already chosen (isClear false).
                ArrayList<LocalMedia> resultList = (ArrayList<LocalMedia>) data.getSerializableExtra("outputList");
                updateImageList(resultList, false);
            } else if (resultCode == CropActivity.RESULT_CROP) {
                pickedImagePath = data.getStringExtra(CropActivity.EXTRA_IMAGE_URI);
            } else if (requestCode == REQUEST_DELETE_PICS) {
                // Paths removed in the picture viewer are taken out of mediaList one by one.
                ArrayList<CharSequence> delList = data.getCharSequenceArrayListExtra("pic_paths");
                for (CharSequence cs : delList) {
                    mediaList.remove(new LocalMedia(cs.toString()));
                }
                picAdapter.notifyDataSetChanged();
            } else if (requestCode == ImagePreviewActivity.REQUEST_PREVIEW) {
                // Preview results replace the whole list (isClear true).
                List<LocalMedia> resultList = (List<LocalMedia>) data.getSerializableExtra("outputList");
                updateImageList(resultList, true);
            }
        }
    }

    /**
     * Keeps the add cell last. Appending drops the current last entry (the add cell) before adding
     * the results, replacing clears everything, and both paths re-add an empty-path entry at the
     * end. Appending two pictures to one gives [p1, add] → [p1] → [p1, p2, p3] → [p1, p2, p3,
     * add].
     */
    private void updateImageList(List<LocalMedia> resultList, boolean isClear) {
        if (isClear) {
            mediaList.clear();
        } else {
            mediaList.remove(mediaList.size() - 1);
        }
        for (LocalMedia image : resultList) {
            mediaList.add(image);
        }
        mediaList.add(new LocalMedia(""));// add symbol item
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the question id and caches the decoded reply under an MD5 of the request parameters,
     * taken before the headers are added. On a network error the cached copy is parsed instead,
     * but no answers are requested. With no cache, or when decoding or parsing throws, the loading
     * view shows state 1. Answers are requested only once parseQuestion has set question.
     */
    private void loadQuestion(int questionId) {
        final RequestParams params = new RequestParams(URL_LOAD_QUESTION);
        params.addBodyParameter("qid", "" + questionId);

        final String cacheFileName = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();

        Log.d(TAG, "loadData: url=" + params.toString());
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String resultStr = ResponseDecoder.decode(result);
                    Log.d(TAG, "onSuccess: +" + resultStr);

                    // The body is cached before it is parsed, so an error reply also replaces the
                    // cached copy.
                    CacheFileUtils.saveCache(cacheDir, cacheFileName, resultStr);
                    parseQuestion(resultStr);
                    if (question != null) {
                        loadAnswers(false);
                    }
                } catch (Exception e) {
                    loadingView.showLoading(1);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                String json = CacheFileUtils.readCache(cacheDir + File.separator + cacheFileName);
                if (!TextUtils.isEmpty(json)) {
                    parseQuestion(json);
                } else {
                    loadingView.showLoading(1);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Uses the same cache scheme as loadQuestion, keyed by question id, page and page size, so
     * each page has its own cache entry. isRefresh clears answerItems and re-adds question before
     * parsing, so the header stays at index 0; without it the page is appended. With no cache the
     * pull-to-refresh spinner is simply stopped.
     */
    private void loadAnswers(final boolean isRefresh) {
        final RequestParams params = new RequestParams(URL_LOAD_ANSWERS);
        params.addBodyParameter("qid", "" + questionId);
        params.addBodyParameter("page", "" + pageIndex);
        params.addBodyParameter("rows", "" + pageSize);

        final String cacheFileName = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();

        Log.d(TAG, "loadData: url=" + params.toString());
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String resultStr = ResponseDecoder.decode(result);
                    Log.d(TAG, "onSuccess: +" + resultStr);
                    CacheFileUtils.saveCache(cacheDir, cacheFileName, resultStr);

                    // Clearing waits until the new page has arrived, so a failed refresh keeps the
                    // old rows.
                    if (isRefresh) {
                        answerItems.clear();
                        answerItems.add(question);
                    }
                    parseAnswers(resultStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                String json = CacheFileUtils.readCache(cacheDir + File.separator + cacheFileName);
                if (!TextUtils.isEmpty(json)) {
                    if (isRefresh) {
                        answerItems.clear();
                        answerItems.add(question);
                    }
                    parseAnswers(json);
                } else {
                    answerList.onRefreshComplete();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Signs with MD5 of "questionId|answerId|cTime", e.g. "12|34|" followed by the millisecond
     * time. Code 0 promotes the pending row to adoptPosition and sets both adopt flags for
     * saveStateAndFinish. Code 10 refreshes the token, and onTokenSuccess calls this again with
     * the stored adoptAnswerId. Other codes and network errors give no feedback.
     */
    private void adoptAnswer(int answerId) {
        this.adoptAnswerId = answerId;
        String cTime = System.currentTimeMillis() + "";
        String sign = MD5.md5(loadedQuestionId + "|" + answerId + "|" + cTime);

        RequestParams params = new RequestParams(URL_CONFIRM_ADOPT);
        params.addBodyParameter("qid", "" + loadedQuestionId);
        params.addBodyParameter("aid", "" + answerId);
        params.addBodyParameter("cTime", cTime);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String resultStr = ResponseDecoder.decode(result);
                    Log.d(TAG, "onSuccess: +" + resultStr);

                    ErrorCode errorCode = new Gson().fromJson(resultStr, new TypeToken<ErrorCode>() {
                    }.getType());
                    int code = errorCode.getErrorCode();
                    switch (code) {
                        case 0:
                            adoptPosition = pendingAdoptPosition;
                            adoptedFlag = 1;
                            myAdoptedFlag = 1;
                            answerAdapter.notifyDataSetChanged();
                            break;
                        case 10:
                            mHelper.refreshToken(TYPE_ADOPT, QuestionDetailActivity.this);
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
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Splits a '|'-separated list, skips empty pieces, and prefixes each piece with imageBase
     * unless isAbsolute is set. "a.jpg||b.jpg" yields two entries, imageBase + "a.jpg" and
     * imageBase + "b.jpg"; an empty string yields an empty list.
     */
    private List<LocalMedia> splitImagePaths(String imagePaths, boolean isAbsolute) {
        String[] images = imagePaths.split("\\|");
        List<LocalMedia> result = new ArrayList<>();
        for (String image : images) {
            if (image.equals("")) {
                continue;
            }
            if (isAbsolute) {
                LocalMedia media = new LocalMedia(image);
                result.add(media);
            } else {
                image = imageBase + image;
                LocalMedia media = new LocalMedia(image);
                result.add(media);
            }

        }
        return result;
    }

    /**
     * Code 0 stores the question and appends it to answerItems as the header row. It also records
     * the photo and image base prefixes that rows put in front of relative paths. Code 10 asks for
     * a new token and reloads through onTokenSuccess, and codes 1 and 2 switch the loading view to
     * state 2. Any other code leaves the loading view as it is.
     */
    private void parseQuestion(String json) {
        Gson gson = new Gson();
        QuestionBase questionBase = gson.fromJson(json, new TypeToken<QuestionBase>() {
        }.getType());
        int code = questionBase.getErrorCode();
        switch (code) {
            case 0:
                CustomQuestion question = questionBase.getQuestion();
                this.question = question;
                answerItems.add(question);
                answerAdapter.notifyDataSetChanged();
                loadedQuestionId = question.getID();
                titleText.setText("问题详情");
                photoBase = questionBase.getPhotoBase();
                imageBase = questionBase.getImageBase();
                questionStatus = question.getQ_STATUS();

                bottomView.setVisibility(View.VISIBLE);
                // The list sits below the top bar. It either stretches to the bottom, when the
                // reply bar is hidden for the question's owner or for a question whose status is
                // not 0, or sits above the reply bar.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout
                        .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.top_view);
                if (currentUserId == question.getUSER_ID()) {
                    isQuestionOwner = true;
                    bottomView.setVisibility(View.GONE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_view);
                }

                // 已完结，不能再回复
                if (questionStatus != 0) {
                    bottomView.setVisibility(View.GONE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_view);
                }
                answerList.setLayoutParams(layoutParams);
                loadingView.setVisibility(View.GONE);
                break;
            case 10:
                mHelper.refreshToken(QuestionDetailActivity.TYPE_LOAD_QUESTION, this);
                break;
            case 1:
            case 2:
                loadingView.showLoading(2);
                break;
        }
    }

    /**
     * Appends the page to answerItems and stops the pull-to-refresh animation. If page 3 comes
     * back empty, pageIndex drops to 2, so the next pull-up asks for page 3 again. On code 10 the
     * load is replayed as a non-refresh load of the current pageIndex.
     */
    private void parseAnswers(String resultStr) {
        Gson gson = new Gson();
        CustomAnserBase answers = gson.fromJson(resultStr, new TypeToken<CustomAnserBase>() {
        }.getType());
        int code = answers.getErrorCode();
        switch (code) {
            case 0:
                List<CustomAnswer> newAnswers = answers.getAnswers();
                if (newAnswers.isEmpty() && pageIndex > 0) {// 没有更多, 下次上拉还取这一页
                    pageIndex--;
                }
                answerItems.addAll(newAnswers);
                answerAdapter.notifyDataSetChanged();
                answerList.onRefreshComplete();
                break;
            case 10:
                mHelper.refreshToken(QuestionDetailActivity.TYPE_LOAD_ANSWERS, this);
                break;
        }
    }

    /**
     * Replays whichever request reported an expired token, using what it saved before sending:
     * questionId for the loads, adoptAnswerId for adopt, deleteItemId and deletePosition for tag
     * 92, and the current form and uploadedPaths for submit.
     */
    @Override
    public void onTokenSuccess(int type) {
        Log.d(TAG, "onSuccess: type=" + type);
        switch (type) {
            case TYPE_LOAD_QUESTION:
                loadQuestion(questionId);
                break;
            case TYPE_LOAD_ANSWERS:
                loadAnswers(false);
                break;
            case TYPE_ADOPT:
                adoptAnswer(adoptAnswerId);
                break;
            case 92:
                deleteAnswer(deleteItemId, deletePosition);
                break;
            case TYPE_SUBMIT:
                submitAnswer();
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
     * Views of the header row, taken from question_item_layout.
     */
    class QuestionViewHolder {
        CircleView avatar;
        TextView userName;
        EmojiconTextView title;
        EmojiconTextView content;
        TextView score;
        TextView subject;
        TextView grade;
        TextView replyCount;
        TextView replyAnswer;
        MenuGridView picGrid;
    }

    /**
     * Views of an answer row, taken from adopt_item.
     */
    class AnswerViewHolder {
        private ImageView replyIcon;
        private CircleView avatar;
        private TextView userName;
        private TextView date;
        private TextView adoptButton;
        private EmojiconTextView content;
        private MenuGridView picGrid;
        private TextView menu;
        private ProgressBar progress;
    }

    ScaleAnimation zoomAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);

    /**
     * Renders answerItems with two view types: position 0 is the question and every other position
     * an answer. Each bind reads activity state (questionStatus, isQuestionOwner, adoptPosition,
     * answerDelta, photoBase, imageBase), so notifyDataSetChanged is what makes changes to those
     * fields visible.
     */
    class AnswerAdapter extends BaseAdapter {
        private List<Object> items;
        private static final int VIEW_TYPE_QUESTION = 0;
        private static final int VIEW_TYPE_ANSWER = 1;
        private int selectedPosition = -1;
        private boolean selectMode;

        public AnswerAdapter(List<Object> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public void setSelectMode(boolean mode) {
            this.selectMode = mode;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public int getItemViewType(int position) {
            return position > 0 ? VIEW_TYPE_ANSWER : VIEW_TYPE_QUESTION;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final QuestionViewHolder questionViewHolder;
            final AnswerViewHolder answerViewHolder;
            int itemType = getItemViewType(position);
            // The holder type follows the row type. Because getViewTypeCount is 2, a recycled view
            // comes back only for rows of its own type, so the cast in the else branch matches.
            if (convertView == null) {
                if (itemType == VIEW_TYPE_QUESTION) {
                    questionViewHolder = new QuestionViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.question_item_layout, null);
                    questionViewHolder.avatar = (CircleView) convertView.findViewById(R.id.img_icon);
                    questionViewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
                    questionViewHolder.title = (EmojiconTextView) convertView.findViewById(R.id.emoj_question_title);
                    questionViewHolder.content = (EmojiconTextView) convertView.findViewById(R.id.emoj_content_text);
                    questionViewHolder.score = (TextView) convertView.findViewById(R.id.offer_score);
                    questionViewHolder.subject = (TextView) convertView.findViewById(R.id.subject);
                    questionViewHolder.grade = (TextView) convertView.findViewById(R.id.grade);
                    questionViewHolder.replyAnswer = (TextView) convertView.findViewById(R.id.replay_answer);
                    questionViewHolder.picGrid = (MenuGridView) convertView.findViewById(R.id.question_pic_grid);
                    questionViewHolder.replyCount = (TextView) convertView.findViewById(R.id.reply_count);

                    convertView.setTag(questionViewHolder);
                    answerViewHolder = null;
                } else {
                    answerViewHolder = new AnswerViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.adopt_item, null);
                    answerViewHolder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                    answerViewHolder.avatar = (CircleView) convertView.findViewById(R.id.img_icon);
                    answerViewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
                    answerViewHolder.adoptButton = (TextView) convertView.findViewById(R.id.adopt);
                    answerViewHolder.content = (EmojiconTextView) convertView.findViewById(R.id.content_text);
                    answerViewHolder.date = (TextView) convertView.findViewById(R.id.reply_date);
                    answerViewHolder.picGrid = (MenuGridView) convertView.findViewById(R.id.answer_pic_grid);
                    answerViewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                    answerViewHolder.menu = (TextView) convertView.findViewById(R.id.menu);
                    convertView.setTag(answerViewHolder);
                    questionViewHolder = null;
                }
            } else {
                if (itemType == VIEW_TYPE_QUESTION) {
                    questionViewHolder = (QuestionViewHolder) convertView.getTag();
                    answerViewHolder = null;
                } else {
                    answerViewHolder = (AnswerViewHolder) convertView.getTag();
                    questionViewHolder = null;
                }
            }
            if (itemType == VIEW_TYPE_QUESTION) {
                final CustomQuestion question = (CustomQuestion) items.get(position);
                // Question content is stored encoded and is decoded with BinaryCodec before
                // display; the title is shown as received.
                String contentText = BinaryCodec.binaryToText(question.getQ_CONTENT());
                questionViewHolder.title.setText(question.getQ_TITLE());

                // A photo value starting with "http" is used as it is; anything else is treated as
                // relative to photoBase.
                String photo = photoBase + question.getUSER_PHOTO();
                if (question.getUSER_PHOTO() != null && question.getUSER_PHOTO().startsWith("http")) {
                    photo = question.getUSER_PHOTO();
                }
                Glide.with(parent.getContext()).load(photo).placeholder(R.drawable.default_img_bg).error(R.drawable.aliwx_head_default).dontAnimate().into(questionViewHolder.avatar);
                questionViewHolder.userName.setText(question.getUSER_NAME());
                questionViewHolder.userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserNavigator.openUserPage("" + question.getUSER_ID(), QuestionDetailActivity.this);
                    }
                });
                questionViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserNavigator.openUserPage("" + question.getUSER_ID(), QuestionDetailActivity.this);
                    }
                });
                // The replies header shows only when at least one answer row follows the question.
                if (items.size() == 1) {
                    questionViewHolder.replyAnswer.setVisibility(View.GONE);
                } else {
                    questionViewHolder.replyAnswer.setVisibility(View.VISIBLE);
                }
                questionViewHolder.content.setText(contentText);
                questionViewHolder.score.setText(question.getQ_SCORE() + "积分");
                questionViewHolder.subject.setText(question.getSUBJECT_NAME());
                questionViewHolder.grade.setText(question.getGRADE_NAME());
                int answerCount = question.getREPLY_COUNT() + answerDelta;
                questionViewHolder.replyCount.setText(answerCount + "");
                String images = question.getIMAGES_LARGE();
                // The grid gets one column per picture, and PreviewAdapter sizes its cells for one
                // to three columns.
                List<LocalMedia> result = splitImagePaths(images, false);
                PreviewAdapter adapter = new PreviewAdapter(result, true);
                questionViewHolder.picGrid.setNumColumns(result.size());
                questionViewHolder.picGrid.setAdapter(adapter);
            } else {
                final CustomAnswer answer = (CustomAnswer) items.get(position);
                answerViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserNavigator.openUserPage("" + answer.getUSER_ID(), QuestionDetailActivity.this);
                    }
                });
                answerViewHolder.userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserNavigator.openUserPage("" + answer.getUSER_ID(), QuestionDetailActivity.this);
                    }
                });
                answerViewHolder.replyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replying to an answer addresses the new answer to its author and goes
                        // through the same permission and login check as the main reply button.
                        atUserId = answer.getUSER_ID();
                        requestPickPermission();
                    }
                });
                final ImageView replyIcon = answerViewHolder.replyIcon;
                replyIcon.setVisibility(View.VISIBLE);

                // Answers by the current user get a red name and the delete menu.
                if (answer.getIS_MYSELF() == 1) {
                    answerViewHolder.userName.setTextColor(Color.RED);
                } else {
                    answerViewHolder.userName.setTextColor(Color.parseColor("#666666"));
                }
                answerViewHolder.userName.setText(answer.getUSER_NAME());
                answerViewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
                String contentText = BinaryCodec.binaryToText(answer.getA_CONTENT());
                // Visibility depends on the raw content being empty. When an @-user is set, the
                // name is prefixed with '@' and made clickable by createMentionSpan.
                if (TextUtils.isEmpty(answer.getA_CONTENT())) {
                    answerViewHolder.content.setVisibility(View.GONE);
                } else {
                    String atUserName = answer.getAT_USER_NAME();
                    if (TextUtils.isEmpty(atUserName)) {
                        answerViewHolder.content.setText(contentText);
                    } else {
                        final String wholeText = "@" + answer.getAT_USER_NAME() + contentText;
                        answerViewHolder.content.setText(createMentionSpan(wholeText, atUserName,
                                answer.getAT_USER_ID()));
                    }
                    answerViewHolder.content.setVisibility(View.VISIBLE);
                }

                if (answer.getIS_MYSELF() == 1) {
                    answerViewHolder.menu.setVisibility(View.VISIBLE);
                } else {
                    answerViewHolder.menu.setVisibility(View.GONE);
                }

                answerViewHolder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePopup.showAsDropDown(v);
                        // Remembers which answer and row opened the popup; the popup's own click
                        // then confirms and deletes that answer.
                        pendingAnswerId = answer.getID();
                        QuestionDetailActivity.this.deletePosition = position;
                        Log.d(TAG, "onClick: selectPosition=" + QuestionDetailActivity.this.deletePosition);
                    }
                });
                String dateText = TimeFormatUtils.formatTime(answer.getCREATE_TIME());
                answerViewHolder.date.setText(dateText);

                final TextView adoptButton = answerViewHolder.adoptButton;
                // Rows are recycled, so the adopt label is cleared before the rules below decide
                // what it shows. The rules run in order and later ones win: the owner of an open
                // question gets 采纳, a closed question hides the reply icon, answers by the
                // question's author or by the current user hide both controls, A_STATUS 1 shows
                // 已采纳, and an adoption made on this screen overrides all of these.
                adoptButton.setText("");
                if (questionStatus == 0) {
                    if (isQuestionOwner) {
                        adoptButton.setVisibility(View.VISIBLE);
                        adoptButton.setBackgroundResource(R.drawable.adopt_selector);
                        adoptButton.setText("采纳");
                        adoptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tapped row is held aside and becomes adoptPosition only
                                // after the server accepts.
                                pendingAdoptPosition = position;
                                confirmAdopt(answer.getID());
                            }
                        });
                    }
                } else {
                    replyIcon.setVisibility(View.GONE);
                }
                String photo = photoBase + answer.getUSER_PHOTO();
                if (answer.getUSER_PHOTO() != null && answer.getUSER_PHOTO().startsWith("http")) {
                    photo = answer.getUSER_PHOTO();
                }
                if (question.getUSER_ID() == answer.getUSER_ID() || answer.getIS_MYSELF() == 1) {
                    adoptButton.setVisibility(View.GONE);
                    replyIcon.setVisibility(View.GONE);
                }

                if (answer.getA_STATUS() == 1) {
                    adoptButton.setTextColor(Color.RED);
                    adoptButton.setText("已采纳");
                    adoptButton.setVisibility(View.VISIBLE);
                }

                Glide.with(parent.getContext()).load(photo).placeholder(R.drawable.default_img_bg).error(R.drawable.aliwx_head_default).dontAnimate().into(answerViewHolder.avatar);

                String images = answer.getIMAGES_LARGE();
                List<LocalMedia> result = splitImagePaths(images, false);

                PreviewAdapter adapter = new PreviewAdapter(result, true);
                answerViewHolder.picGrid.setNumColumns(result.size());
                answerViewHolder.picGrid.setAdapter(adapter);

                // 本次已采纳某个答案：只标记该答案，其余隐藏采纳按钮
                if (adoptPosition > 0) {
                    if (position == adoptPosition) {
                        adoptButton.setTextColor(Color.RED);
                        adoptButton.setText("已采纳");
                        adoptButton.setBackgroundColor(Color.TRANSPARENT);
                        adoptButton.setVisibility(View.VISIBLE);
                    } else {
                        adoptButton.setVisibility(View.GONE);
                    }
                    replyIcon.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

    }

    /**
     * ClickableSpan whose click is forwarded to the given listener. With LinkMovementMethod set on
     * the content view, a tap inside the span reaches onClick(View).
     */
    class LinkSpan extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener clickListener;

        public LinkSpan(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "ClickableSpan: ");
            clickListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // 不使用默认的链接颜色和下划线
        }
    }

    /**
     * Only the positive button calls deleteAnswer. An exception raised while starting the request
     * is logged rather than thrown out of the dialog callback.
     */
    private void confirmDeleteAnswer(final int answerId, final int position) {
        new AlertDialog.Builder(this).setMessage("确定要删除这条回复？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            deleteAnswer(answerId, position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Stores its arguments first so that a token-refresh replay (tag 92) deletes the same answer.
     * The request uses item type 2 and signs with MD5 of "2|answerId|cTime". On code 0 all four
     * counters drop by one and the answer with the matching ID is removed; the search starts at
     * index 1 because index 0 is the question. Codes 1, 2, 3 and 9 show the server's error text.
     */
    private void deleteAnswer(final int answerId, final int position) {
        this.deleteItemId = answerId;
        this.deletePosition = position;

        String timeStamp = System.currentTimeMillis() + "";
        String sign = MD5.md5(2 + "|" + answerId + "|" + timeStamp);

        final RequestParams params = new RequestParams(URL_DELETE_ANSWER);
        params.addBodyParameter("itemtype", "2");
        params.addBodyParameter("itemid", "" + answerId);
        params.addBodyParameter("cTime", timeStamp);
        params.addBodyParameter("sign", sign);

        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadData: url=" + params.toString());
        // The overlay is hidden again in every callback, including onFinished.
        progressLayout.setVisibility(View.VISIBLE);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    progressLayout.setVisibility(View.GONE);
                    String resultStr = ResponseDecoder.decode(result);
                    Log.d(TAG, "onSuccess: +" + resultStr);
                    Gson gson = new Gson();
                    ShowBase base = gson.fromJson(resultStr, new TypeToken<ShowBase>() {
                    }.getType());
                    int code = base.getErrorCode();
                    switch (code) {
                        case 0:
                            answerCount--;
                            answerDelta--;
                            myAnswerCount--;
                            myAnswerDelta--;
                            for (int i = 1; i < answerItems.size(); i++) {
                                if (((CustomAnswer) answerItems.get(i)).getID() == answerId) {
                                    answerItems.remove(i);
                                    break;
                                }
                            }
                            answerAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(base.getErrorInfo());
                            break;
                        case 10:
                            mHelper.refreshToken(92, QuestionDetailActivity.this);
                            break;
                    }
                } catch (Exception e) {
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
            public void onCancelled(Callback.CancelledException cex) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only the 采纳 button sends the adopt request. Cancelling leaves pendingAdoptPosition set but
     * adoptPosition unchanged, so no row is marked.
     */
    private void confirmAdopt(final int answerId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("您要采纳这个答案吗？");
        builder.setPositiveButton("采纳", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adoptAnswer(answerId);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private SpannableString createMentionSpan(String wholeString, final String mentionText, final
    int userId) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserNavigator.openUserPage("" + userId, QuestionDetailActivity.this);
            }
        };

        SpannableString spannableString = new SpannableString(wholeString);
        int endIndex = mentionText.length() + 1;
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, endIndex, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new LinkSpan(clickListener), 0, endIndex, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    /**
     * Read-only picture grid for a question or an answer. Cell size depends on how many pictures
     * there are, and tapping one opens ImagePreviewActivity in preview-only mode at that index.
     */
    class PreviewAdapter extends BaseAdapter {
        private List<LocalMedia> images;
        private int itemWidth;
        private int itemHeight;

        public PreviewAdapter(List<LocalMedia> images, boolean hasSymbol) {
            this.images = images;
            int numColumns = images.size();

            // On a 1080-pixel screen one picture gets a 1015 by 507 cell, two get 494-pixel
            // squares and three get 319-pixel squares. Any other count leaves both sizes at 0.
            switch (numColumns) {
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
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final PicViewHolder holder;
            if (convertView == null) {
                holder = new PicViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.pic_imageview);
                convertView.setTag(holder);
            } else {
                holder = (PicViewHolder) convertView.getTag();
            }
            final LocalMedia picture = images.get(position);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
                            .WRAP_CONTENT);
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            holder.image.setLayoutParams(layoutParams);
            Glide.with(parent.getContext()).load(picture.getPath()).placeholder(R.drawable.default_img_bg).dontAnimate().into(holder.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QuestionDetailActivity.this, ImagePreviewActivity.class);
                    // The cast relies on the list being an ArrayList, which is what
                    // splitImagePaths returns.
                    intent.putExtra("previewList", (ArrayList<LocalMedia>) images);
                    intent.putExtra("previewSelectList", (ArrayList<LocalMedia>) images);
                    intent.putExtra("position", position);
                    intent.putExtra("only_preview", true);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * 回复问题时显示预览和加号的适配器
     */
    class PicGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Object getItem(int position) {

            return mediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final PicViewHolder holder;
            if (convertView == null) {
                holder = new PicViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.pic_imageview);
                convertView.setTag(holder);
            } else {
                holder = (PicViewHolder) convertView.getTag();
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams
                            .WRAP_CONTENT);
            layoutParams.width = picSize;
            layoutParams.height = picSize;
            holder.image.setLayoutParams(layoutParams);

            // 最后一项显示为添加图片的按钮
            if (position == mediaList.size() - 1) {
                holder.image.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.image.setBackgroundResource(R.drawable.add_pic_selector);
                convertView.findViewById(R.id.pic_add_text).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.pic_add_text).setVisibility(View.GONE);
                Glide.with(parent.getContext()).load(mediaList.get(position).getPath()).placeholder(R.drawable.default_img_bg).dontAnimate().override(picSize, picSize).into(holder.image);
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a picture previews a copy of the list without the add cell. Tapping
                    // the add cell opens the selector unless three pictures are already chosen
                    // (size 4 counting the add cell), and passes how many are already picked. The
                    // selector's result comes back as request code 3.
                    if (position < mediaList.size() - 1) {
                        List<LocalMedia> picList = new ArrayList<>();
                        picList.addAll(mediaList);
                        picList.remove(mediaList.size() - 1);
                        ImagePreviewActivity.startPreview(QuestionDetailActivity.this, picList, picList, ImageSelectorActivity.MAX_SELECT_NUM, position);
                    } else {
                        if (mediaList.size() >= 4) {
                            showToast("最多可上传3张图片");
                        } else {
                            Intent intent = new Intent(QuestionDetailActivity.this, ImageSelectorActivity
                                    .class);
                            intent.putExtra("extra_already_num", mediaList.size() - 1);
                            startActivityForResult(intent, 3);
                        }
                    }
                }
            });
            return convertView;
        }
    }

    class PicViewHolder {
        private ImageView image;
    }

    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
    }


    /**
     * Signs with MD5 of "channel|cTime|questionId", where the channel is the suny_channel string
     * resource. It sends the encoded text, the joined picture paths and, when set, atUserId.
     * onTokenSuccess may call it directly, so it reads the current input and uploadedPaths instead
     * of taking arguments.
     */
    private void submitAnswer() {
        isSubmitting = true;
        progressBar.setVisibility(View.VISIBLE);
        String timestamp = System.currentTimeMillis() + "";
        String sign = MD5.md5(getResources().getString(R.string.suny_channel) + "|" + timestamp +
                "|" + loadedQuestionId);

        final RequestParams params = new RequestParams(URL_SUBMIT_ANSWER);
        params.addBodyParameter("channelid", getResources().getString(R.string.suny_channel));
        params.addBodyParameter("qid", "" + loadedQuestionId);
        String content = "";
        // Text is encoded only when it is non-blank; the trimmed text decides this, but the
        // untrimmed text is what gets encoded.
        if (!TextUtils.isEmpty(answerInput.getText().toString().trim())) {
            content = BinaryCodec.textToBinary(answerInput.getText().toString());
        }
        //添加回复内容
        params.addBodyParameter("content", content);

        //添加图片
        StringBuilder picsBuilder = new StringBuilder();
        // At most three paths are joined with '|', each with the questions/ segment stripped. A
        // separator follows every piece except the third, so two paths give "a|b|", which the
        // trailing check trims to "a|b". Three paths give "a|b|c" unchanged, and no paths give an
        // empty string.
        if (!uploadedPaths.isEmpty()) {
            for (int i = 0; i < uploadedPaths.size() && i < 3; i++) {
                picsBuilder.append(uploadedPaths.get(i).replace("questions/", ""));
                if (i != 2) {
                    picsBuilder.append("|");
                }
            }
        }

        String pics = picsBuilder.toString();
        //去除末尾的分隔符
        int lastcharIndex = pics.lastIndexOf("|");
        if (pics.endsWith("|")) {
            pics = pics.substring(0, lastcharIndex);
        }
        params.addBodyParameter("images", pics);
        if (atUserId != 0) {
            params.addBodyParameter("atUserid", "" + atUserId);
        }

        params.addBodyParameter("cTime", timestamp);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadData: url=" + params.toString());
        // The button stays disabled until one of the callbacks enables it again.
        submitButton.setEnabled(false);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                submitButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);
                try {
                    String resultStr = ResponseDecoder.decode(result);
                    Log.d(TAG, "onSuccess: +" + resultStr);
                    Gson gson = new Gson();
                    ReplyAnswer answer = gson.fromJson(resultStr, new TypeToken<ReplyAnswer>() {
                    }.getType());
                    int code = answer.getErrorCode();
                    switch (code) {
                        case 0:
                            // The reply is copied into a CustomAnswer and inserted at index 1,
                            // directly under the question. The counters then rise by one, and the
                            // text, pictures and panel are reset for the next reply.
                            CustomAnswer customAnswer = new CustomAnswer();
                            customAnswer.setIMAGES_LARGE(answer.getIMAGES_LARGE());
                            customAnswer.setAT_USER_NAME(answer.getAT_USER_NAME());
                            customAnswer.setUSER_ID(answer.getUSER_ID());
                            customAnswer.setA_STATUS(answer.getA_STATUS());
                            customAnswer.setA_CONTENT(answer.getA_CONTENT());
                            customAnswer.setIS_MYSELF(answer.getIS_MYSELF());
                            customAnswer.setQ_ID(answer.getQ_ID());
                            customAnswer.setCREATE_TIME(answer.getCREATE_TIME());
                            customAnswer.setUSER_PHOTO(answer.getUSER_PHOTO());
                            customAnswer.setUSER_NAME(answer.getUSER_NAME());
                            customAnswer.setAT_USER_ID(answer.getAT_USER_ID());
                            customAnswer.setID(answer.getID());
                            answerItems.add(1, customAnswer);
                            answerCount++;
                            answerDelta++;
                            myAnswerCount++;
                            myAnswerDelta++;
                            answerAdapter.notifyDataSetChanged();
                            answerList.setSelection(0);
                            answerList.smoothScrollTo(1);
                            answerInput.setText("");
                            mediaList.clear();
                            mediaList.add(new LocalMedia(""));
                            picAdapter.notifyDataSetChanged();
                            answerLayout.setVisibility(View.GONE);
                            isSubmitting = false;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(answer.getErrorInfo());
                            break;
                        case 10:
                            mHelper.refreshToken(TYPE_SUBMIT, QuestionDetailActivity.this);
                            break;
                    }
                } catch (Exception e) {
                    isSubmitting = false;
                    progressLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                    showToast("提交答案失败！");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                submitButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);
                isSubmitting = false;
                showToast("提交答案失败！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                submitButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);
                isSubmitting = false;
            }

            @Override
            public void onFinished() {
                // onFinished runs after the other callbacks, releasing the guard and the button
                // even when a token refresh is under way.
                submitButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);
                isSubmitting = false;
            }
        });
    }

    /**
     * Prefix for relative avatar paths. It is set from the question response and read by both row
     * types.
     */
    private String photoBase;

    /**
     * Consumes the back key so an open answer panel closes first. A further press, or a press with
     * the panel closed, saves state and finishes. Other keys return false without reaching the
     * superclass.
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
            saveStateAndFinish();
        }
    }

    @Event(R.id.back1)
    private void onBackClick(View view) {
        saveStateAndFinish();
    }

    @Event(R.id.share2)
    private void onShareClick(View view) {
        // Nothing happens until the question has loaded. If the IM kit is available and both ids
        // are stored, the question is packed as a JSON card into a custom IM message and handed to
        // SendChoiceActivity; otherwise the login screen opens with request code 888. A failed put
        // leaves the remaining fields out of the card.
        if (question != null) {
            String userId = String.valueOf(SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, ""));
            String imId = String.valueOf(SharedPrefs.get(x.app(), AppContext.KEY_IM_ID, ""));
            if (LoginSampleHelper.getInstance() != null
                    && LoginSampleHelper.getInstance().getIMKit() != null
                    && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(imId)) {
                YWCustomMessageBody body = new YWCustomMessageBody();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("customizeMessageType", "card_question");
                    obj.put("questId", question.getID());
                    obj.put("questScore", question.getQ_SCORE());
                    obj.put("questTitle", question.getQ_TITLE());
                    obj.put("questContent", question.getQ_CONTENT());
                    obj.put("questUrl", question.getIMAGES_LARGE());
                    obj.put("questGrade", question.getGRADE_NAME());
                    obj.put("questSubject", question.getSUBJECT_NAME());
                } catch (JSONException e) {
                }

                body.setContent(obj.toString());
                body.setSummary("[问答]");
                YWMessage message = YWMessageChannel.createCustomMessage(body);
                Intent intent = new Intent(this, SendChoiceActivity.class);
                intent.putExtra("send_message", message);
                startActivity(intent);
            } else {
                startActivityForResult(new Intent(this, LoginActivity.class), 888);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveStateAndFinish();
    }

    /**
     * Publishes changes to the list screens through their static maps and sets their refresh
     * flags, but only when something changed. The question list is updated when answerDelta or
     * adoptedFlag is non-zero, and the user's own list when the "my" counters changed. Each entry
     * is {count, adoptFlag}, e.g. {6, 0} after one reply to a question with 5 answers.
     */
    private void saveStateAndFinish() {
        if (answerDelta != 0 || adoptedFlag != 0) {
            Integer[] status = {answerCount, adoptedFlag};
            QuestionFragment.questionStatusMap.put(questionId, status);
            QuestionFragment.shouldRefresh = true;
        }

        if (myAnswerDelta != 0 || myAdoptedFlag != 0) {
            Integer[] status = {myAnswerCount, myAdoptedFlag};
            MyQuestionFragment.answerStatusMap.put(questionId, status);
            MyQuestionFragment.dataChanged = true;
        }
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The floating view is hidden whenever the screen stops.
        if (floatingView != null) {
            floatingView.setVisibility(View.GONE);
        }
    }
}
