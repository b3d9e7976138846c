/*
 * Shows a paged, pull-to-refresh list of questions fetched from a URL passed in the fragment
 * arguments, and lets the user delete their own questions through a popup menu and a confirmation
 * dialog. loadData posts the page and row count, caches the decoded reply and falls back to that
 * cache on network error. handleResponse parses the reply into questionList, which QuestionAdapter
 * renders, with a PicGridAdapter for each row's pictures. Error code 10 asks TokenHelper for a new
 * token, and onTokenSuccess replays either the list load or the delete, chosen by tag.
 * onCreateView must run before onActivityCreated, because it sets requestUrl and tokenManager,
 * which the list setup then uses.
 */
package com.renvevik.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.MyQuestionActivity;
import com.renvevik.android.activity.PublishQuestionActivity;
import com.renvevik.android.activity.QuestionDetailActivity;
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.entry.AllQuestionBase;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.ShowBase;
import com.renvevik.android.utils.BinaryCodec;
import com.renvevik.android.utils.CacheFileUtils;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.utils.UserNavigator;
import com.renvevik.android.widget.CircleView;
import com.renvevik.android.widget.EmptyLayout;
import com.renvevik.android.widget.MenuGridView;
import com.taobao.openimui.entity.CustomQuestion;

import java.io.File;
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

/**
 * 我的问答列表
 */
@ContentView(R.layout.fragment_my_question)
public class MyQuestionFragment extends BaseFragment implements TokenHelper.TokenListener {

    /**
     * Static flag shared by every instance; refreshList resets it to false after re-rendering the
     * rows.
     */
    public static boolean dataChanged = false;
    // key为问题id，value为（回复数，问题是否已采纳）
    public static Map<Integer, Integer[]> answerStatusMap = new HashMap<>();
    private static final String LOG_TAG = "MyQuestionFragment";
    /**
     * Argument key written by newInstance and read back in onCreateView, so the URL survives
     * fragment recreation.
     */
    public static final String REQUEST_URL_KEY = "request_url";
    public static final String MY_QUESTION_TYPE = "myQuestion";
    @ViewInject(R.id.question_listview)
    private PullToRefreshListView listView;
    // 发布按钮
    @ViewInject(R.id.publish)
    public View publishButton;
    @ViewInject(R.id.to_top)
    private ImageView toTopButton;
    @ViewInject(R.id.progress_layout)
    private View progressView;
    private EmptyLayout emptyLayout;
    private List<CustomQuestion> questionList; // list view currently displayed
    private QuestionAdapter adapter;
    /**
     * Both prefixes are taken from the first successful reply only, because handleResponse fills
     * them just while they are empty; they are prepended to relative image paths.
     */
    private String imagePrefix;
    private String userPhotoPrefix;
    /**
     * Page number sent as "page": a pull-down resets it to 0, a pull-up increments it, and an
     * empty page steps it back.
     */
    private int pageIndex = 0;
    private int pageSize = 20;         // 每次取回的主题数
    private String requestUrl;
    public TokenHelper tokenManager;
    private PopupWindow popupWindow;
    /**
     * Set by a row's menu button just before the popup opens, then read by the popup's click
     * handler.
     */
    private int selectedQuestionId; // 要删除的主题
    /**
     * Written both by the row menu button and by deleteQuestion, so the same value can be replayed
     * after a token refresh.
     */
    private int deletePosition;
    /**
     * Remembered by deleteQuestion so that onTokenSuccess can retry the same delete once a new
     * token arrives.
     */
    private int deleteItemId;
    private int totalCount;
    private int lastPosition = -1;
    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);


    /**
     * Stores the URL in the argument Bundle instead of a field, so it is still there when the
     * system recreates the fragment.
     */
    public static MyQuestionFragment newInstance(String requestUrl) {
        final MyQuestionFragment fragment = new MyQuestionFragment();
        Bundle arg = new Bundle();
        arg.putString(REQUEST_URL_KEY, requestUrl);
        fragment.setArguments(arg);
        return fragment;
    }

    @Event(R.id.publish)
    private void onPublishClick(View v) {
        // The stored token defaults to an empty string, so empty means not logged in; the host
        // activity then starts its login flow with REQUEST_LOGIN, and the cast requires the host
        // to be a MyQuestionActivity.
        Object token = SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "");
        if (TextUtils.isEmpty(token.toString())) {
            MyQuestionActivity activity = (MyQuestionActivity) getActivity();
            activity.gotoLogin(activity, QuestionFragment.REQUEST_LOGIN);
        } else {
            openPublishActivity();
        }
    }

    private void openPublishActivity() {
        Intent intent = new Intent(getActivity(), PublishQuestionActivity.class);
        intent.putExtra("all_question", true);
        // Started through the activity rather than the fragment, so the result with request code 7
        // is delivered to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 7);
    }

    // 置顶 （上滚到最顶部）
    @Event(R.id.to_top)
    private void onToTopClick(View v) {
        // Jumps straight to the first row of the inner ListView, with no smooth scroll.
        listView.getRefreshableView().setSelection(0);
    }

    /**
     * Inserts at the top of the shared list; it needs initListView to have run, because
     * questionList and adapter are null until then.
     */
    public void addQuestion(CustomQuestion customQuestion) {
        questionList.add(0, customQuestion);
        adapter.notifyDataSetChanged();
    }

    private void initListView() {

        questionList = new ArrayList<CustomQuestion>();
        // The adapter keeps this same list instance, so every later change to questionList shows
        // after notifyDataSetChanged.
        adapter = new QuestionAdapter(questionList);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // The header's last-updated label shows the time of this pull.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Going back to page 0 with isRefresh true makes handleResponse clear the list
                // before adding the fresh page.
                pageIndex = 0;
                loadData(true);
                Log.d(LOG_TAG, "onPullDownToRefresh: 下拉");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d(LOG_TAG, "onPullUpToRefresh: 上拉");
                // Asks for the next page and appends it; if that page is empty, handleResponse
                // steps pageIndex back.
                pageIndex++;
                loadData(false);
            }
        });
        // The first load appends page 0 to the empty list, so isRefresh false is enough here.
        loadData(false);
    }

    // 申请token成功后的操作
    @Override
    public void onTokenSuccess(int tag) {

        // Tag 0 comes from handleResponse's token retry; pageIndex 0 means a replace, so a failure
        // on page 2 reloads page 2 and appends it again.
        if (tag == 0) {
            loadData(pageIndex == 0);
        } else if (tag == QuestionFragment.REQUEST_LOGIN_DELETE) {

            // Replays the delete with the id and position that deleteQuestion stored before its
            // request failed on the token.
            deleteQuestion(deleteItemId, deletePosition);
        }
    }

    @Override
    public void onTokenInvalid(int tag) {
    }

    @Override
    public void onTokenFailed() {
    }

    /**
     * Re-renders the rows so that changed answerStatusMap entries show up, then clears the shared
     * flag.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        dataChanged = false;
    }







    // 删除主题
    private void deleteQuestion(final int questionId,int position) {
        // Saved before the request so that a token refresh can replay exactly this delete.
        deleteItemId = questionId;
        deletePosition = position;
        final String cTime = "" + System.currentTimeMillis();
        // The signature is the MD5 of item type, id and time joined by '|', matching the itemtype
        // "1" sent below; for id 42 and cTime "123" it hashes "1|42|123".
        String sign = MD5.md5("1" + "|" + questionId + "|" + cTime);
        RequestParams params = new RequestParams("http://www.api.example/applicationuser/v3/userDeleteItems");
        params.addBodyParameter("itemtype", "1");
        params.addBodyParameter("itemid", questionId + "");
        params.addBodyParameter("cTime", cTime);
        params.addBodyParameter("sign", sign);
        // The session travels as a JSESSIONID cookie taken from AppContext.sessionId.
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(LOG_TAG, "loadData: url=" + params.toString());
        // The progress view stays visible until the response handler, onError, onCancelled or
        // onFinished hides it.
        progressView.setVisibility(View.VISIBLE);
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String response) {
                handleDeleteResponse(response);
            }

            // Decodes the reply and parses it as ShowBase. Code 0 removes the item, codes 1, 2, 3
            // and 9 show the server's message, code 10 refreshes the token under the delete tag,
            // and any other code changes nothing on screen.
            public void handleDeleteResponse(String response) {
                try {
                    progressView.setVisibility(View.GONE);
                    String result = ResponseDecoder.decode(response);
                    Log.d(LOG_TAG, "onSuccess: +" + result);
                    ShowBase showBase = new Gson().fromJson(result, new TypeToken<ShowBase>() {
                    }.getType());
                    switch (showBase.getErrorCode()) {
                        case 0:
                            // Matches by question id rather than stored position, so the right row
                            // goes even if the list has shifted since the menu opened; only the
                            // first match is removed.
                            for (int i = 0; i < questionList.size(); i++) {
                                if (questionList.get(i).getID() == questionId) {
                                    questionList.remove(i);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            showToast(showBase.getErrorInfo());
                            break;
                        case 10:
                            // token不存在或已过期
                            tokenManager.refreshToken(QuestionFragment.REQUEST_LOGIN_DELETE, getActivity());
                            break;
                    }
                } catch (Exception e) {
                    // Any failure in decoding or parsing, including a null ShowBase, ends here
                    // with a generic error toast.
                    progressView.setVisibility(View.GONE);
                    e.printStackTrace();
                    showToast(getResources().getString(R.string.error_upload));
                }
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                progressView.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.error_upload));
            }

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    // 确认删除
    private void confirmDelete(final int questionId,final int position) {
        new AlertDialog.Builder(getActivity()).setMessage("确定要删除这个问答？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            deleteQuestion(questionId,position);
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
     * 解析字符串为多媒体片段
     */
    private List<LocalMedia> parseMedia(String urls) {
        // split takes a regex, so the bar is escaped; empty pieces are dropped, so "a||b|" gives
        // two items, and the input must not be null.
        String[] urlArray = urls.split("\\|");
        List<LocalMedia> parsedUrls = new ArrayList<>();
        for (String url : urlArray) {
            if (!url.equals("")) {
                parsedUrls.add(new LocalMedia(url));
            }
        }
        return parsedUrls;
    }

    /**
     * 加载问答列表
     */
    public void loadData(final boolean isRefresh) {
        // emptyLayout is null until onActivityCreated builds it.
        if (emptyLayout != null) {
            emptyLayout.showLoading();
        }
        // 准备要在请求中添加的内容
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("page", pageIndex + "");
        params.addBodyParameter("rows", pageSize + "");
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");

        // 准备存储缓存的标记tag
        final String tag = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        Log.d(LOG_TAG, "loadBook: url=" + params.toString());

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String response) {
                try {
                    String result = ResponseDecoder.decode(response);
                    Log.d(LOG_TAG, "onSuccess: +" + result);
                    // 存到cache中
                    CacheFileUtils.saveCache(cacheDir, tag, result);

                    handleResponse(result, isRefresh);

                } catch (Exception e) {
                    // A decode or parse failure shows the error view and stops the refresh
                    // spinner.
                    e.printStackTrace();
                    emptyLayout.showError();
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {

                // Reads the file at cacheDir/tag, the name used when saving; an empty result means
                // nothing was cached for this request.
                String cache = CacheFileUtils.readCache(cacheDir + File.separator + tag);
                if (TextUtils.isEmpty(cache)) {
                    // 没有缓存
                    emptyLayout.showError();
                    listView.onRefreshComplete();
                } else {
                    // 使用缓存数据
                    handleResponse(cache, isRefresh);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Parses the JSON as AllQuestionBase. Code 0 merges the page into the list, code 10 starts a
     * token refresh with tag 0 so onTokenSuccess can reload, and any other code shows the error
     * view.
     */
    private void handleResponse(String data, boolean isRefresh) {
        AllQuestionBase allQuestionBase = new Gson().fromJson(data, new TypeToken<AllQuestionBase>() {
        }.getType());

        if (allQuestionBase.getErrorCode() == 0) {
            if (TextUtils.isEmpty(imagePrefix)) {
                imagePrefix = allQuestionBase.getqImageBase();
            }
            if (TextUtils.isEmpty(userPhotoPrefix)) {
                userPhotoPrefix = allQuestionBase.getUserPhotoBase();
            }

            List<CustomQuestion> loadedQuestions = allQuestionBase.getqList();
            // An empty page steps pageIndex back, so the next pull-up asks for the same page
            // again; if page 3 comes back empty, pageIndex returns to 2 and the next pull-up
            // requests 3 again.
            if (loadedQuestions.size() == 0) {
                // 没有更多, 下次上拉还取这一页
                if (pageIndex > 0) {
                    pageIndex--;
                }
                emptyLayout.showEmpty();
                listView.onRefreshComplete();
            } else {
                // On refresh, local reply-count additions are dropped with the old list, since the
                // fresh server counts replace them.
                if (isRefresh) {
                    questionList.clear();
                    answerStatusMap.clear();
                }
                questionList.addAll(loadedQuestions);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        } else if (allQuestionBase.getErrorCode() == 10) {
            // token不存在或已过期，重新获取
            tokenManager.refreshToken(0, getActivity());
        } else {
            emptyLayout.showError();
            listView.onRefreshComplete();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // tokenManager and requestUrl are set here because onActivityCreated and the load path use
        // both; the view itself is whatever the base class returns.
        tokenManager = TokenHelper.create();
        requestUrl = getArguments().getString(REQUEST_URL_KEY);
        tokenManager.setOnTokenListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // emptyLayout has to exist before initListView, because that call starts loadData, which
        // uses it right away and in its callbacks.
        emptyLayout = new EmptyLayout(getActivity(), listView);
        emptyLayout.setErrorButtonClickListener(retryClickListener);

        // 搞定下拉刷新列表的基本设置
        initListView();
        setupLoadingLabels();

        // 生成弹出菜单窗口
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_delete, null);
        // The popup's root view is the delete button itself; passing true makes the window
        // focusable.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 使其点击外部还能弹回

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the id and position that the row's menu button stored when it opened this
                // popup.
                confirmDelete(selectedQuestionId,deletePosition);
                popupWindow.dismiss();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling hides the to-top button; onScroll shows it again once the list settles
                // far enough down.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    toTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button appears only when the first visible index is 6 or more: at 5 it is
                // hidden, at 6 it shows.
                if (firstVisibleItem < 6) {
                    toTopButton.setVisibility(View.GONE);
                } else {
                    toTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // 如果是已解答的问答，不能创建新的问答
        if (requestUrl.contains("loadMyAnsweredQuestionList")) {
            publishButton.setVisibility(View.GONE);
        }
    }

    private void setupLoadingLabels() {
        // The flags (true, false) pick the pull-down header's labels, and (false, true) below pick
        // the pull-up footer's labels.
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉加载");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开加载");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");
        endLabels.setRefreshingLabel("正在刷新...");
        endLabels.setReleaseLabel("松开加载");
    }

    /**
     * Retry reloads the current pageIndex and appends to the list, because isRefresh is false.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadData(false);
        }
    };

    /**
     * 问题图片
     */
    class PicGridAdapter extends BaseAdapter {

        private List<LocalMedia> media;
        private int itemWidth;
        private int itemHeight;

        /**
         * Cell size follows the picture count: with a screen width of 1080, one picture is 1015
         * wide and 507 high, two are 494 square, and three are 319 square.
         */
        public PicGridAdapter(List<LocalMedia> media) {
            this.media = media;
            int length = media.size();
            switch (length) {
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
            return media.size();
        }

        @Override
        public Object getItem(int position) {
            return media.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PicViewHolder viewCache = null;
            // Standard holder reuse: a new cell inflates and keeps its ImageView in the tag, and a
            // recycled cell reads it back.
            if (convertView == null) {
                viewCache = new PicViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.question_pic_grid_item, null);
                viewCache.imageView = (ImageView) convertView.findViewById(R.id.pic_imageview);
                convertView.setTag(viewCache);
            } else {
                viewCache = (PicViewHolder) convertView.getTag();
            }
            // New size params on every bind, because a recycled cell may have served a grid with a
            // different picture count.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width=itemWidth;
            layoutParams.height=itemHeight;
            viewCache.imageView.setLayoutParams(layoutParams);
            LocalMedia picture = media.get(position);
            Context context = parent.getContext();
            // Picture paths are relative and joined to imagePrefix from the first successful
            // reply.
            Glide.with(context).load(imagePrefix + picture.getPath()).placeholder(R.drawable.default_img_bg).dontAnimate().into(viewCache.imageView);
            return convertView;
        }

    }


    /**
     * 主题列表视图
     */
    class QuestionAdapter extends BaseAdapter {

        private List<CustomQuestion> questions;

        public QuestionAdapter(List<CustomQuestion> questions) {
            this.questions = questions;

        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            QuestionViewHolder viewCache = null;
            if (convertView == null) {
                viewCache = new QuestionViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.question_list_item, null);
                viewCache.circleIcon = (CircleView) convertView.findViewById(R.id.img_icon);
                viewCache.userName = (TextView) convertView.findViewById(R.id.user_name);
                viewCache.replyCount = (TextView) convertView.findViewById(R.id.reply_count);
                viewCache.statusText = (TextView) convertView.findViewById(R.id.status_text);
                viewCache.contentText = (TextView) convertView.findViewById(R.id.content_text);
                viewCache.titleText = (TextView) convertView.findViewById(R.id.question_title);
                viewCache.scoreText = (TextView) convertView.findViewById(R.id.offer_score);
                viewCache.subjectText = (TextView) convertView.findViewById(R.id.subject);
                viewCache.gradeText = (TextView) convertView.findViewById(R.id.grade);
                viewCache.picGrid = (MenuGridView) convertView.findViewById(R.id.question_pic_grid);
                viewCache.menuButton = (TextView) convertView.findViewById(R.id.menu);
                convertView.setTag(viewCache);
            } else {
                viewCache = (QuestionViewHolder) convertView.getTag();
            }

            final CustomQuestion question = questions.get(position);
            // Relative photo paths get userPhotoPrefix, while a photo value that already starts
            // with "http" is used as is.
            String userPicUrl = userPhotoPrefix + question.getUSER_PHOTO();
            if (question.getUSER_PHOTO() != null && question.getUSER_PHOTO().startsWith("http")) {
                userPicUrl = question.getUSER_PHOTO();
            }
            // The menu button, which opens the delete popup, shows only on questions whose
            // IS_MYSELF is 1.
            if (question.getIS_MYSELF() == 1) {
                viewCache.menuButton.setVisibility(View.VISIBLE);
            } else {
                viewCache.menuButton.setVisibility(View.GONE);
            }

            // Set on every bind so the listener captures this row's question and position, not
            // those of the view's earlier use.
            viewCache.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View selectView) {
                    popupWindow.showAsDropDown(selectView);
                    selectedQuestionId = question.getID();
                    deletePosition = position;
                }
            });

            Context context = parent.getContext();
            Glide.with(context).load(userPicUrl).placeholder(R.drawable.default_img_bg).error(R.drawable.aliwx_head_default).dontAnimate()
                    .into(viewCache.circleIcon);

            viewCache.userName.setText(question.getUSER_NAME());
            if (TextUtils.isEmpty(question.getQ_CONTENT())) {
                viewCache.contentText.setVisibility(View.GONE);

            } else {
                viewCache.contentText.setVisibility(View.VISIBLE);
                // The content is stored encoded, and BinaryCodec turns it back into display text.
                viewCache.contentText.setText(BinaryCodec.binaryToText(question.getQ_CONTENT()));
            }

            viewCache.circleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserNavigator.openUserPage(question.getUSER_ID() + "", getActivity());
                }
            });
            viewCache.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserNavigator.openUserPage(question.getUSER_ID() + "", getActivity());
                }
            });
            viewCache.titleText.setText(question.getQ_TITLE());
            String status = "";
            int state = question.getQ_STATUS();
            final int questionId = question.getID();
            // Status 0 shows nothing, 1 shows the closed label in gray, and 2 shows the adopted
            // label in red; any other value also shows nothing.
            switch (state) {
                case 0:
                    status = "";
                    break;
                case 1:
                    status = "关闭";
                    viewCache.statusText.setTextColor(getResources().getColor(R.color.gray333_text_color));
                    break;
                case 2:
                    status = "已采纳";
                    viewCache.statusText.setTextColor(Color.RED);
                    break;
            }

            viewCache.gradeText.setText(question.getGRADE_NAME());
            viewCache.subjectText.setText(question.getSUBJECT_NAME());
            viewCache.scoreText.setText(question.getQ_SCORE() + "积分");
            // Local additions from answerStatusMap: if the server reports 3 replies and the entry
            // is {2, 1}, the row shows 5 and the adopted label.
            Integer[] statusData = answerStatusMap.get(question.getID());
            int addedReplyCount = 0;
            if (statusData != null) {
                // 如果问题被采纳
                addedReplyCount = statusData[0];
                if (statusData[1] == 1) {
                    status = "已采纳";
                }
            }

            viewCache.statusText.setText(status);
            int replyCountSum = addedReplyCount + question.getREPLY_COUNT();
            viewCache.replyCount.setText(replyCountSum + "");
            // Small-image paths are parsed from one bar-separated string, and the grid is hidden
            // when there are none.
            List<LocalMedia> pics = parseMedia(question.getIMAGES_SMALL());
            if (!pics.isEmpty()) {
                PicGridAdapter gridAdapter = new PicGridAdapter(pics);
                viewCache.picGrid.setNumColumns(pics.size());
                viewCache.picGrid.setAdapter(gridAdapter);
                viewCache.picGrid.setVisibility(View.VISIBLE);
            } else {
                viewCache.picGrid.setVisibility(View.GONE);
            }

            // Both the row and its pictures open the detail screen through the activity, with the
            // same question id and REQUEST_QUESTION_DETAIL.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
                    intent.putExtra("questionId", questionId);
                    getActivity().startActivityForResult(intent, QuestionFragment.REQUEST_QUESTION_DETAIL);
                }
            });

            // Gives picture taps the same destination as a tap on the row.
            viewCache.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
                    intent.putExtra("questionId", questionId);
                    getActivity().startActivityForResult(intent, QuestionFragment.REQUEST_QUESTION_DETAIL);
                }
            });

            return convertView;
        }

    }

    /**
     * Holds the looked-up child views of one question row, kept in the row's tag so a recycled row
     * skips findViewById.
     */
    class QuestionViewHolder {
        private CircleView circleIcon;
        private TextView userName;

        private TextView replyCount;
        private TextView statusText;
        private TextView contentText;

        private TextView titleText;
        private MenuGridView picGrid; // 显示图片的网格
        private TextView scoreText;
        private TextView gradeText;
        private TextView subjectText;
        private TextView menuButton;

    }

    /**
     * Holds the single ImageView of a picture cell for reuse through the cell's tag.
     */
    class PicViewHolder {
        private ImageView imageView;
    }

}
