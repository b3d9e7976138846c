/*
 * Shows a paged, pull-to-refresh list of questions fetched from the app server, lets the user
 * publish a new question and delete their own. loadQuestions posts a page request, caches the
 * decoded reply under a key built from the request, and hands it to applyQuestionList, which
 * appends or replaces rows in the list the adapter shares. If the server asks for a token refresh,
 * TokenHelper calls back into onTokenSuccess, which repeats either the load or the pending delete
 * using the page index, item id and position kept in fields. onViewCreated must build the
 * empty-state layout before initListView, because the first load starts right away.
 */
package com.renvevik.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.PublishQuestionActivity;
import com.renvevik.android.activity.QuestionDetailActivity;
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.emojicon.EmojiconTextView;
import com.renvevik.android.entry.AllQuestionBase;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.ShowBase;
import com.renvevik.android.utils.BinaryCodec;
import com.renvevik.android.utils.CacheFileUtils;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.utils.StoragePaths;
import com.renvevik.android.utils.UserNavigator;
import com.renvevik.android.widget.CircleView;
import com.renvevik.android.widget.EmptyLayout;
import com.renvevik.android.widget.MenuGridView;
import com.taobao.openimui.entity.CustomQuestion;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_question)

public class QuestionFragment extends BaseFragment implements TokenHelper.TokenListener {
    public static final int REQUEST_LOGIN = 90;
    public static final int REQUEST_QUESTION_DETAIL = 11;
    private static final String LOG_TAG = "QuestionFragment";
    public static final int REQUEST_PERMISSION = 100;
    /**
     * Static flag that refresh() always resets to false after redrawing the list; it is not set
     * anywhere in this class.
     */
    public static boolean shouldRefresh = false;
    /**
     * Per-question overrides keyed by question ID: index 0 is added to the server's reply count
     * and an index 1 equal to 1 forces the adopted label. It is static, so it outlives the
     * fragment, and it is cleared only when a pull-down refresh replaces the list.
     */
    public static Map<Integer, Integer[]> questionStatusMap = new HashMap<>();//缓存 问答状态
    public static final int REQUEST_LOGIN_DELETE = 95;
    @ViewInject(R.id.question_listview)
    private PullToRefreshListView questionListView;
    @ViewInject(R.id.to_top)
    private ImageView toTopButton;
    @ViewInject(R.id.progress_layout)
    private View progressLayout;//加载进度控件

    private QuestionListAdapter questionAdapter;

    private EmptyLayout emptyLayout;

    /**
     * Zero-based page sent to the server; pull-down resets it to 0, pull-up increments it, and an
     * empty page steps it back so the next pull-up asks for the same page again.
     */
    private int pageIndex = 0;
    /**
     * Rows requested per page, sent as the rows parameter.
     */
    private int pageSize = 20;
    /**
     * The same list instance is handed to QuestionListAdapter, so adding to or removing from it
     * here and then calling notifyDataSetChanged is how rows change on screen.
     */
    private List<CustomQuestion> questions;
    /**
     * URL prefixes for question images and user photos, taken from the first successful list reply
     * and never overwritten once non-empty.
     */
    private String questionImageBase;
    private String userPhotoBase;
    /**
     * Scales from nothing to full size around the view's top-right corner (pivot x at 1 and y at
     * 0, both relative to the view).
     */
    ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0);
    /**
     * Created in onCreate; refreshToken is called with a mode (0 for list loads,
     * REQUEST_LOGIN_DELETE for deletes), and that mode comes back in onTokenSuccess to pick which
     * request to repeat.
     */
    public TokenHelper tokenManager;

    /**
     * Popup holding the delete option; it is built once in onViewCreated and anchored under
     * whichever row's menu button was tapped.
     */
    private PopupWindow menuPopup;//弹出的popupWindow
    /**
     * Saved by deleteQuestion so that, after a token refresh, onTokenSuccess can repeat the same
     * delete.
     */
    private int deleteItemId, deletePosition;
    /**
     * Set by a row's menu button just before the popup shows, so the popup's click handler knows
     * which question to confirm deleting.
     */
    private int selectedQuestionId;
    public View tipView;//提示

    @Event(R.id.publish_button)
    private void onPublishClick(View v) {//跳转到发布问答界面
        // An empty stored user ID counts as not logged in; login is started with REQUEST_LOGIN,
        // and onActivityResult opens the publish screen when login returns without RESULT_CLOSE.
        String userId = SharedPrefs.get(getActivity(), AppContext.KEY_USER_ID, "").toString();
        if (TextUtils.isEmpty(userId)) {
            startLoginForResult(REQUEST_LOGIN);
            return;
        }
        startPublishActivity();
    }

    @Event(R.id.to_top)
    private void onBackToTopClick(View v) {//返回顶部
        questionListView.getRefreshableView().setSelection(0);
    }

    public void startLoginForResult(int requestCode) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void startPublishActivity() {
        // Makes sure the app's storage directory exists before the publish screen opens.
        File downloadDir = new File(StoragePaths.getAppDirectory());
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        Intent publishIntent = new Intent(getActivity(), PublishQuestionActivity.class);
        publishIntent.putExtra("all_question", true);
        // Request code 7 is what onActivityResult matches to insert the submitted question at the
        // top of the list.
        startActivityForResult(publishIntent, 7);
    }

    public void refresh() {
        if (questionAdapter != null) {
            questionAdapter.notifyDataSetChanged();
        }
        shouldRefresh = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    private void initListView() {

        questions = new ArrayList<>();
        questionAdapter = new QuestionListAdapter(questions);
        questionListView.setAdapter(questionAdapter);
        //设置下拉刷新监听器
        questionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the header with the current date and time, abbreviated, as the
                // last-updated label.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // 更新下拉标签
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Goes back to the first page and passes true so applyQuestionList clears the old
                // rows before adding the new ones.
                pageIndex = 0;
                loadQuestions(true);
                Log.d(LOG_TAG, "onPullDownToRefresh: 下拉");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d(LOG_TAG, "onPullUpToRefresh: 上拉");
                // Advances to the next page and appends; if that page comes back empty,
                // applyQuestionList undoes this increment.
                pageIndex += 1;//新的一页
                loadQuestions(false);
            }
        });
        // First load, started as soon as the adapter is attached; emptyLayout must already exist
        // because loadQuestions calls showLoading on it.
        loadQuestions(false);
        questionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (tipView != null) {
                    tipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onTokenSuccess(int tokenMode) {
        if (tokenMode == 0) {
            // Mode 0 repeats the list load; a pageIndex of 0 is treated as a refresh, so the first
            // page replaces the list instead of being appended.
            loadQuestions(pageIndex == 0);
        } else if (tokenMode == REQUEST_LOGIN_DELETE) {
            deleteQuestion(deleteItemId, deletePosition);
        }
    }

    private void deleteQuestion(int questionId, final int position) {
        deleteItemId = questionId;
        deletePosition = position;
        // Millisecond timestamp sent as cTime and also folded into the signature, so each request
        // is signed differently.
        String cTime = "" + System.currentTimeMillis();
        // Signature is the MD5 of the item type, question ID and timestamp joined by pipes; for
        // question 42 at cTime 1000 the hashed text is "1|42|1000". The leading "1" matches the
        // itemtype parameter below.
        String sign = MD5.md5("1" + "|" + questionId + "|" + cTime);
        RequestParams params = new RequestParams("http://www.app-server.example/applicationuser/v3/userDeleteItems");
        params.addBodyParameter("itemtype", "1");
        params.addBodyParameter("itemid", questionId + "");
        params.addBodyParameter("cTime", cTime);
        params.addBodyParameter("sign", sign);
        // Session cookie from AppContext ties the request to the logged-in user.
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadData: url=" + params.toString());
        progressLayout.setVisibility(View.VISIBLE);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    progressLayout.setVisibility(View.GONE);
                    String response = ResponseDecoder.decode(s);
                    Log.d(LOG_TAG, "onSuccess: +" + response);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ShowBase>() {
                    }.getType();
                    ShowBase showBase = gson.fromJson(response, type);
                    switch (showBase.getErrorCode()) {
                        case 0:
                            // The row is found by question ID, not by the saved position, so the
                            // right row is removed even if the list moved while the request ran;
                            // if no ID matches, nothing is removed.
                            for (int i = 0; i < questions.size(); i++) {
                                if (questions.get(i).getID() == questionId) {
                                    questions.remove(i);
                                    break;
                                }
                            }
                            questionAdapter.notifyDataSetChanged();
                            break;
                        // Codes 1, 2, 3 and 9 show the server's own error text; codes not listed
                        // here only hide the progress view.
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(showBase.getErrorInfo());
                            break;
                        case 10:
                            // Asks for a new token with REQUEST_LOGIN_DELETE; on success
                            // onTokenSuccess calls deleteQuestion again with the saved ID and
                            // position.
                            tokenManager.refreshToken(REQUEST_LOGIN_DELETE, getActivity());
                            break;

                    }

                } catch (Exception e) {
                    // Decoding or parsing failures, including a null reply object, land here and
                    // show the generic upload error.
                    progressLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                    showToast(getResources().getString(R.string.error_upload));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                progressLayout.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.error_upload));
            }

            @Override
            public void onCancelled(CancelledException e) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                // onFinished runs after success, error or cancel, so the progress view is always
                // hidden even when a branch above skipped it.
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private void showDeleteConfirm(final int questionId, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button starts the delete; the try block keeps any exception thrown while
        // starting the request inside the dialog callback.
        builder.setMessage("确定要删除这个问答？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            deleteQuestion(questionId, position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void onTokenInvalid(int tokenMode) {

    }

    @Override
    public void onTokenFailed() {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the tip view when the fragment stops, so it is not left showing on return.
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    class PicViewHolder {
        private ImageView picView;
    }

    /**
     * Adapter for the thumbnails under one question; cell size depends on how many pictures there
     * are, all sharing a single width and height.
     */
    class PicGridAdapter extends BaseAdapter {
        private List<LocalMedia> pictures;
        private int itemWidth, itemHeight;

        public PicGridAdapter(List<LocalMedia> pictures) {
            this.pictures = pictures;
            int size = pictures.size();
            // For a 1080-pixel screen: one picture gives 1015 by 507, two give 494 by 494, three
            // give 319 by 319. Any other count leaves both sizes at 0.
            switch (size) {
                case 1:
                    itemWidth = (int) (MainActivity.screenWidth * 0.94);
                    itemHeight = itemWidth / 2;
                    break;
                case 2:
                    itemWidth = (int) (MainActivity.screenWidth * 0.458);
                    itemHeight = itemWidth;
                    break;
                case 3:
                    itemWidth = (int) (MainActivity.screenWidth * 0.296);
                    itemHeight = itemWidth;
                    break;
            }
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int i) {
            return pictures.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PicViewHolder holder;
            if (view == null) {
                holder = new PicViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.question_pic_grid_item, null);
                holder.picView = (ImageView) view.findViewById(R.id.pic_imageview);
                view.setTag(holder);
            } else {
                holder = (PicViewHolder) view.getTag();
            }
            // New layout params are applied on every call, so a recycled cell also gets this
            // adapter's size and does not keep the size from an earlier row.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            holder.picView.setLayoutParams(layoutParams);
            LocalMedia localMedia = pictures.get(i);
            // The picture path is appended to the image prefix from the list reply.
            String imgUrl = questionImageBase + localMedia.getPath();
            Glide.with(viewGroup.getContext()).load(imgUrl).placeholder(R.drawable.default_img_bg).dontAnimate()
                    .into(holder.picView);
            return view;
        }
    }

    class QuestionViewHolder {
        private CircleView avatarView;
        private TextView userNameText;
        private TextView titleText;
        private EmojiconTextView contentText;
        private TextView statusText;
        private TextView replyCountText;
        private TextView scoreText;
        private TextView subjectText;
        private TextView gradeText;
        private TextView menuButton;
        private MenuGridView picGrid;
    }

    /**
     * Binds each CustomQuestion to a recycled row and wires the row's clicks: the avatar and name
     * open the user's page, the row or a picture opens the detail screen, and the menu button
     * opens the delete popup.
     */
    class QuestionListAdapter extends BaseAdapter {
        private List<CustomQuestion> questions;

        public QuestionListAdapter(List<CustomQuestion> questions) {
            this.questions = questions;
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int i) {
            return questions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            QuestionViewHolder holder;
            if (view == null) {
                holder = new QuestionViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.question_list_item, null);
                holder.avatarView = (CircleView) view.findViewById(R.id.img_icon);
                holder.userNameText = (TextView) view.findViewById(R.id.user_name);
                holder.replyCountText = (TextView) view.findViewById(R.id.reply_count);
                holder.statusText = (TextView) view.findViewById(R.id.status_text);
                holder.contentText = (EmojiconTextView) view.findViewById(R.id.content_text);
                holder.titleText = (TextView) view.findViewById(R.id.question_title);
                holder.scoreText = (TextView) view.findViewById(R.id.offer_score);
                holder.subjectText = (TextView) view.findViewById(R.id.subject);
                holder.gradeText = (TextView) view.findViewById(R.id.grade);
                holder.picGrid = (MenuGridView) view.findViewById(R.id.question_pic_grid);
                holder.menuButton = (TextView) view.findViewById(R.id.menu);

                view.setTag(holder);
            } else {
                holder = (QuestionViewHolder) view.getTag();
            }
            final CustomQuestion question = questions.get(i);
            // The photo normally gets the user-photo prefix, but a value starting with "http" is
            // already a full URL and is used as is.
            String avatarUrl = userPhotoBase + question.getUSER_PHOTO();
            if (question.getUSER_PHOTO() != null && question.getUSER_PHOTO().startsWith("http")) {
                avatarUrl = question.getUSER_PHOTO();
            }
            Glide.with(viewGroup.getContext()).load(avatarUrl).placeholder(R.drawable.default_img_bg).error(R.drawable.aliwx_head_default).dontAnimate().into(holder.avatarView);
            holder.userNameText.setText(question.getUSER_NAME());
            if (TextUtils.isEmpty(question.getQ_CONTENT())) {
                holder.contentText.setVisibility(View.GONE);
            } else {
                holder.contentText.setVisibility(View.VISIBLE);
                // Non-empty content is passed through BinaryCodec.binaryToText before display;
                // empty content hides the view so it takes no space.
                holder.contentText.setText(BinaryCodec.binaryToText(question.getQ_CONTENT()));
            }
            // Only questions marked IS_MYSELF == 1 show the menu, which is the only way into the
            // delete flow.
            if (question.getIS_MYSELF() == 1) {//自己的问答，显示删除菜单
                holder.menuButton.setVisibility(View.VISIBLE);
            } else {
                holder.menuButton.setVisibility(View.GONE);
            }
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records which question and row the popup acts on; the popup's click handler
                    // in onViewCreated reads these fields.
                    menuPopup.showAsDropDown(view);
                    selectedQuestionId = question.getID();
                    deletePosition = i;
                }
            });
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserNavigator.openUserPage(question.getUSER_ID() + "", getActivity());
                }
            });
            holder.userNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserNavigator.openUserPage(question.getUSER_ID() + "", getActivity());
                }
            });
            holder.titleText.setText(question.getQ_TITLE());
            String statusInfo = "";
            // Status 0 shows no text, 1 shows the closed label in gray, 2 shows the adopted label
            // in red; the map lookup below may still replace the text with the adopted label.
            switch (question.getQ_STATUS()) {
                case 0:
                    statusInfo = "";
                    break;
                case 1:
                    statusInfo = "关闭";
                    holder.statusText.setTextColor(getResources().getColor(R.color.gray333_text_color));
                    break;
                case 2:
                    statusInfo = "已采纳";
                    holder.statusText.setTextColor(Color.RED);
                    break;
            }
            holder.gradeText.setText(question.getGRADE_NAME());
            holder.subjectText.setText(question.getSUBJECT_NAME());
            holder.scoreText.setText(question.getQ_SCORE() + "积分");
            // Merges per-question overrides with server data: for REPLY_COUNT 4 and an entry whose
            // index 0 is 2, the row shows 6 replies.
            final Integer[] statusData = questionStatusMap.get(question.getID());
            int addCount = 0;
            if (statusData != null) {
                addCount = statusData[0];
                if (statusData[1] == 1) {
                    statusInfo = "已采纳";
                }
            }
            holder.statusText.setText(statusInfo);
            addCount += question.getREPLY_COUNT();
            holder.replyCountText.setText(addCount + "");
            final int questionId = question.getID();
            // Small-image paths arrive as one pipe-separated string; no parsed paths hides the
            // grid, otherwise the column count equals the picture count.
            List<LocalMedia> pictures = parseImages(question.getIMAGES_SMALL());
            if (!pictures.isEmpty()) {
                PicGridAdapter picGridAdapter = new PicGridAdapter(pictures);
                holder.picGrid.setNumColumns(pictures.size());
                holder.picGrid.setAdapter(picGridAdapter);
                holder.picGrid.setVisibility(View.VISIBLE);
                picGridAdapter.notifyDataSetChanged();
            } else {
                holder.picGrid.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
                    intent.putExtra("questionId", questionId);
                    // Started from the parent fragment's activity, so the REQUEST_QUESTION_DETAIL
                    // result goes to that activity, not to this fragment's onActivityResult.
                    getParentFragment().getActivity().startActivityForResult(intent, REQUEST_QUESTION_DETAIL);
                }
            });
            // Tapping a thumbnail opens the same detail screen as tapping the row.
            holder.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
                    intent.putExtra("questionId", questionId);
                    getParentFragment().getActivity().startActivityForResult(intent, REQUEST_QUESTION_DETAIL);
                }
            });
            return view;
        }
    }

    private List<LocalMedia> parseImages(String data) {
        // The pipe is escaped because split takes a regex; empty pieces are skipped, so
        // "a.jpg||b.jpg" gives two pictures.
        String[] split = data.split("\\|");
        List<LocalMedia> localMedia = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            if (!s.equals("")) {
                localMedia.add(new LocalMedia(s));
            }
        }
        return localMedia;
    }

    public void loadQuestions(boolean refresh) {
        // Each load shows the loading state first; applyQuestionList or the error paths later
        // switch it to content, empty or error.
        emptyLayout.showLoading();
        RequestParams params = new RequestParams("http://www.app-server.example/applicationuser/v3/loadStudentQuestionList");
        params.addBodyParameter("page", pageIndex + "");
        params.addBodyParameter("rows", pageSize + "");
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        // Cache key is the MD5 of the request's string form, which includes the page and rows, so
        // each page is cached in its own file under the json cache directory.
        final String keyString = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    String response = ResponseDecoder.decode(s);
                    Log.d(LOG_TAG, "onSuccess: +" + response);
                    // The decoded reply is cached before it is applied, so a later failed request
                    // for the same page can fall back to it.
                    CacheFileUtils.saveCache(cacheDir, keyString, response);
                    applyQuestionList(response, refresh);
                } catch (Exception e) {
                    e.printStackTrace();
                    emptyLayout.showError();
                    questionListView.onRefreshComplete();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // On a network error the cached copy for this exact request is used as if fresh;
                // only when none exists does the error state show.
                String dataStr = CacheFileUtils.readCache(cacheDir + File.separator + keyString);
                if (TextUtils.isEmpty(dataStr)) {
                    emptyLayout.showError();
                    questionListView.onRefreshComplete();
                } else {
                    applyQuestionList(dataStr, refresh);
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    private void applyQuestionList(String response, boolean refresh) {
        Gson gson = new Gson();
        Type type = new TypeToken<AllQuestionBase>() {
        }.getType();
        // Parses the whole reply into AllQuestionBase; a code of 0 carries the list, 10 starts a
        // token refresh, and any other code shows the server's message.
        AllQuestionBase allQuestionBase = gson.fromJson(response, type);
        if (allQuestionBase.getErrorCode() == 0) {
            if (TextUtils.isEmpty(questionImageBase)) {
                questionImageBase = allQuestionBase.getqImageBase();
            }
            if (TextUtils.isEmpty(userPhotoBase)) {
                userPhotoBase = allQuestionBase.getUserPhotoBase();
            }
            List<CustomQuestion> allQuestions = allQuestionBase.getqList();
            if (allQuestions.size() == 0) {//为空
                // For example, if page 3 comes back empty, pageIndex returns to 2 and the next
                // pull-up asks for page 3 again; page 0 is never decremented.
                if (pageIndex > 0) {//没有更多, 下次上拉还取这一页
                    pageIndex--;
                }
                emptyLayout.showEmpty();
                questionListView.onRefreshComplete();
            } else {
                // A refresh clears the rows and the status overrides together, so stale overrides
                // are not applied to freshly loaded data.
                if (refresh) {
                    questions.clear();
                    questionStatusMap.clear();
                }
                questions.addAll(allQuestions);
                questionAdapter.notifyDataSetChanged();
                questionListView.onRefreshComplete();
            }
        } else if (allQuestionBase.getErrorCode() == 10) {
            // Mode 0 makes onTokenSuccess repeat the list load after the token is renewed.
            tokenManager.refreshToken(0, getActivity());
        } else {
            Toast.makeText(getActivity(), allQuestionBase.getErrorInfo(), Toast.LENGTH_LONG).show();
            emptyLayout.showError();
            questionListView.onRefreshComplete();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no Intent are ignored, so a login that returns without data does not lead
        // on to the publish screen.
        if (data == null) {
            return;
        }
        // For request code 220, unless login was closed, the current page is reloaded and appended
        // without clearing the list.
        if (requestCode == 220 && resultCode != LoginActivity.RESULT_CLOSE) {
            loadQuestions(false);
        } else if (requestCode == 7) {
            // The question returned by the publish screen goes to index 0 and the list scrolls to
            // the top so it is seen first.
            CustomQuestion waitingQuestion = (CustomQuestion) data.getSerializableExtra("submit_question");
            questions.add(0, waitingQuestion);
            questionListView.setSelection(0);
            questionAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_LOGIN && resultCode != LoginActivity.RESULT_CLOSE) {
            startPublishActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the delete popup; a focusable popup with a background drawable and outside
        // touches enabled closes when the user taps outside it.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.item_delete, null);
        menuPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the ID and position stored by the row's menu button, then closes the popup
                // before the dialog shows.
                showDeleteConfirm(selectedQuestionId, deletePosition);
                menuPopup.dismiss();
            }
        });
        // Must come before initListView, whose first loadQuestions call uses emptyLayout.
        emptyLayout = new EmptyLayout(getActivity(), questionListView);
        emptyLayout.setErrorButtonClickListener(retryClickListener);
        initListView();
        initLoadingLabels();
        // Set after initListView, so this listener, which also hides the tip view, is the one the
        // list ends up using; the to-top button appears once the seventh row or later is at the
        // top.
        questionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (tipView != null) {
                    tipView.setVisibility(View.GONE);
                }
                if (scrollState == SCROLL_STATE_FLING) {
                    toTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem >= 6) {
                    toTopButton.setVisibility(View.VISIBLE);
                } else {
                    toTopButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * The error view's retry button loads the current page again, appending rather than replacing.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadQuestions(false);
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment; any message it receives,
     * whatever its contents, redraws the list.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            questionAdapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token helper is created and wired to this fragment before any view exists, so a
        // token refresh started by the first load can always report back.
        tokenManager = TokenHelper.create();
        tokenManager.setOnTokenListener(this);
    }


    private void initLoadingLabels() {
        //问答列表加载样式
        ILoadingLayout startLabels = questionListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉加载");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开加载");// 下拉达到一定距离时，显示的提示
        ILoadingLayout endLabels = questionListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在刷新...");// 刷新时
        endLabels.setReleaseLabel("松开加载");// 上拉达到一定距离时，显示的提示
    }
}
