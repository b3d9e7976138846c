/*
 * Shows a book page by page with audio: it posts the book id to a remote service, decodes and
 * caches the reply, and on success builds a ViewPager of page fragments with a sliding side menu.
 * Each page change goes through onPageSelected, which posts a delayed play message to the Handler.
 * playCurrentPage then starts the page's audio through MediaPlayerUtils on a small thread pool,
 * and the playback listener posts progress and state changes back to the Handler, which updates
 * the toolbar. The repeat and whole-play toggles exclude each other and store their result in the
 * static playMode. Results from other screens arrive in onActivityResult and are added to the
 * current page's fragment, and the page index is saved per book on stop and restored when the
 * pager is built.
 */
package com.renvevik.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.adapter.BookDianXPageFragmentAdapter;
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.entry.MultiItem;
import com.renvevik.android.entry.VoiceBookBase;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.fragment.MenuDianXListFragment;
import com.renvevik.android.utils.CacheFileUtils;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.widget.ArcMenu;
import com.renvevik.android.widget.SwitchButtonView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
 * 课本点读界面
 */
@ContentView(R.layout.activity_book_dianx)
public class OnlineVoiceActivity extends DianXActivity {
    private static final String TAG = "OnlineVoiceActivity";
    /**
     * Message code posted on any playback state change; the Handler hides the playback toolbar for
     * it.
     */
    private static final int MSG_FINISH = 3;

    /**
     * Message code for a progress update, with the value carried in arg1.
     */
    private static final int MSG_PROGRESS = 4;
    public static final String EXTRA_ONLINE = "online";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_THIRD_BOOK_ID = "third_book_id";
    public static final String EXTRA_BOOK_PROGRESS = "book_progress";
    /**
     * Passed to refreshToken and checked again in onTokenRetry, so only a retry for this request
     * reloads the book structure.
     */
    public static final int TOKEN_REQUEST_CODE = 11;
    public static int pendingMode;
    public static int lastRequestCode;
    public static final int MODE_REPEAT = 1;
    public static final int MODE_WHOLE = 2;
    /**
     * 0 is normal play, MODE_REPEAT is set by repeat, and MODE_WHOLE by whole mode.
     */
    public static int playMode;
    /**
     * Static index into pages of the page on screen. setupPager restores it from prefs and
     * onPageSelected updates it; getCurrentFragment and playCurrentPage both index with it.
     */
    public static int currentPage;

    public static String DATA_PATH_KEY = "DATAPATH";
    public static String BOOK_TYPE_KEY = "book_type";
    public static String currentDataPath = "";

    public static int currentBookId = 0;
    public static int currentMode = 0;
    /**
     * Static flag flipped by the translate switch; starts true and is not written to prefs.
     */
    public static boolean translateVisible = true;
    /**
     * Does not touch views itself; it posts messages to handler, so view updates run on the thread
     * that created handler.
     */
    private MediaPlayerUtils.PlaybackListener audioListener = new MediaPlayerUtils.PlaybackListener() {
        @Override
        public void onStateChanged(boolean completed) {
            // The completed flag is ignored: any state change hides the toolbar.
            handler.sendEmptyMessage(MSG_FINISH);
        }

        @Override
        public void onProgress(int progress) {
            // obtainMessage takes a Message from the pool; the MSG_PROGRESS case copies arg1 into
            // voiceProgress.
            Message msg = handler.obtainMessage();
            msg.what = MSG_PROGRESS;
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
    };
    /**
     * At most one of this flag and repeatEnabled is true after any toggle, because each toggle
     * turns the other one off.
     */
    private boolean wholeEnabled;
    private boolean repeatEnabled;
    /**
     * Last page selected by the user, written to prefs under the book id. It stays 0 until
     * onPageSelected runs.
     */
    private int currentPosition;
    /**
     * Code 0 plays the current page and is posted with a delay from onPageSelected; 1 finishes the
     * activity; the two MSG_ codes drive the playback toolbar.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    playCurrentPage();
                    break;
                case 1:
                    finish();
                    break;
                case MSG_FINISH:
                    hideVoicePlayer();
                    break;
                case MSG_PROGRESS:
                    voiceProgress.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 侧边栏
     */
    private SlidingMenu slidingMenu;
    @ViewInject(R.id.viewPager)
    public ViewPager pager;
    /**
     * Stays null until the book loads, and getCurrentFragment returns null until then.
     */
    private BookDianXPageFragmentAdapter pageAdapter;
    private String bookName = "";
    public int bookId;
    public int thirdBookId;
    public boolean online;
    /**
     * Set through setBook before setupPager and again after it; savePageProgress skips saving
     * while it is null.
     */
    public VoiceBookBase book;
    RelativeLayout rootLayout;
    public long startTime;
    private boolean firstLaunch = true;
    @ViewInject(R.id.init_layout)
    LinearLayout initLayout;
    @ViewInject(R.id.open_menu)
    ImageView openMenuButton;
    @ViewInject(R.id.multi_menu)
    public ArcMenu arcMenu;
    @ViewInject(R.id.btn_delete)
    public Button deleteButton;
    @ViewInject(R.id.top_view)
    public View topView;
    @ViewInject(R.id.train)
    public TextView trainView;

    @ViewInject(R.id.on_translate)
    public TextView onTranslateText;
    @ViewInject(R.id.tag_on_translate)
    public ImageView onTranslateTag;
    @ViewInject(R.id.off_translate)
    public TextView offTranslateText;
    @ViewInject(R.id.tag_off_translate)
    public ImageView offTranslateTag;

    @ViewInject(R.id.on_whole)
    public TextView onWholeText;
    @ViewInject(R.id.tag_on_whole)
    public ImageView onWholeTag;
    @ViewInject(R.id.off_whole)
    public TextView offWholeText;
    @ViewInject(R.id.tag_off_whole)
    public ImageView offWholeTag;

    @ViewInject(R.id.switch_repeat)
    View repeatSwitch;
    @ViewInject(R.id.switch_whole)
    View wholeSwitch;
    @ViewInject(R.id.switch_translate)
    View translateSwitch;

    @ViewInject(R.id.tag_off_repeat)
    public ImageView offRepeatTag;
    @ViewInject(R.id.on_repeat)
    public TextView onRepeatText;
    @ViewInject(R.id.tag_on_repeat)
    public ImageView onRepeatTag;
    @ViewInject(R.id.off_repeat)
    public TextView offRepeatText;
    @ViewInject(R.id.voice_progress)
    public ProgressBar voiceProgress;
    @ViewInject(R.id.close_voice)
    public TextView closeVoiceView;
    @ViewInject(R.id.voice_play)
    public TextView voicePlayView;

    public List<PopupWindow> popupWindows;
    private SwitchButtonView switchButton;
    private String pendingPath;
    private SharedPreferences prefs;
    private ImageOptions imageOptions;
    /**
     * Three worker threads that start playback; onDestroy shuts it down with shutdownNow.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(3);
    public TokenHelper tokenManager;

    @Override
    public String getBookName() {
        return bookName;
    }

    @Event(R.id.open_menu)
    private void onMenuClick(View view) {
        // The menu only exists after setupPager, so clicks before the book has loaded do nothing.
        if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
            slidingMenu.showMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the book request so that error code 10 in the reply can ask it for a
        // fresh token.
        tokenManager = TokenHelper.create();
        tokenManager.setOnTokenListener(this);

        rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_book, null);

        startTime = System.currentTimeMillis();
        // Returning false leaves the touch to the pager, so swiping still turns pages.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Both book ids default to 1 when the extra is missing.
        bookId = getIntent().getIntExtra(EXTRA_BOOK_ID, 1);
        online = getIntent().getBooleanExtra(EXTRA_ONLINE, false);
        currentBookId = bookId;
        thirdBookId = getIntent().getIntExtra(EXTRA_THIRD_BOOK_ID, 1);
        // Only starts the asynchronous request. prefs is assigned on the next line, and setupPager
        // reads it later from the response callback.
        loadBookStructure();
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        arcMenu.setOnMenuItemClickListener(new ArcMenu.OnMenuItemClickListener() {
            @Override
            public void onClick(View view, int pos) {
                onMenuItemSelected(pos);
            }
        });
        openMenuButton.setVisibility(View.GONE);
        trainView.setVisibility(View.GONE);
        popupWindows = new ArrayList<PopupWindow>();

        closeVoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVoicePlayer();
                MediaPlayerUtils.stop();
            }
        });
    }

    /**
     * 显示播放工具条
     */
    private void showVoiceProgress() {
        // Resets the bar to 0 so the previous page's position is not shown when a new page starts.
        voiceProgress.setProgress(0);
        voiceProgress.setVisibility(View.VISIBLE);
        closeVoiceView.setVisibility(View.VISIBLE);
        voicePlayView.setVisibility(View.VISIBLE);
        // The stop icon marks the toolbar as playing.
        voicePlayView.setBackgroundResource(R.mipmap.play_stop);
    }

    /**
     * 隐藏播放工具条
     */
    private void hideVoicePlayer() {
        voiceProgress.setVisibility(View.GONE);
        closeVoiceView.setVisibility(View.GONE);
        voicePlayView.setVisibility(View.GONE);
    }

    @Event(R.id.switch_translate)
    private void onTranslateClick(View view) {
        // Each state shows one text and tag pair and hides the other; the flag is static, so it
        // carries over to a new instance in the same process.
        translateVisible = !translateVisible;
        if (translateVisible) {
            onTranslateText.setVisibility(View.VISIBLE);
            offTranslateTag.setVisibility(View.GONE);
            offTranslateText.setVisibility(View.GONE);
            onTranslateTag.setVisibility(View.VISIBLE);
        } else {
            onTranslateText.setVisibility(View.GONE);
            offTranslateTag.setVisibility(View.VISIBLE);
            offTranslateText.setVisibility(View.VISIBLE);
            onTranslateTag.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Event(R.id.switch_whole)
    private void onWholeClick(View view) {
        toggleWholeMode();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Event(R.id.switch_repeat)
    private void onRepeatClick(View view) {
        toggleRepeatMode();
    }

    @Override
    public void toggleWholeMode() {
        wholeEnabled = !wholeEnabled;
        if (wholeEnabled) {
            if (repeatEnabled) {
                toggleRepeatMode();
            }
            onWholeText.setVisibility(View.VISIBLE);
            offWholeTag.setVisibility(View.GONE);
            offWholeText.setVisibility(View.GONE);
            onWholeTag.setVisibility(View.VISIBLE);
            playMode = MODE_WHOLE;
        } else {
            if (!repeatEnabled) {
                playMode = 0;
            }
            onWholeText.setVisibility(View.GONE);
            offWholeTag.setVisibility(View.VISIBLE);
            offWholeText.setVisibility(View.VISIBLE);
            onWholeTag.setVisibility(View.GONE);
        }
    }

    /**
     * Repeat and whole mode exclude each other. Turning repeat on sets MODE_REPEAT before
     * switching whole off, so the nested call sees repeatEnabled true and keeps playMode. The
     * recursion ends because the nested call only turns the other flag off.
     */
    private void toggleRepeatMode() {
        repeatEnabled = !repeatEnabled;
        if (repeatEnabled) {
            playMode = MODE_REPEAT;
            if (wholeEnabled) {
                toggleWholeMode();
            }
            onRepeatText.setVisibility(View.VISIBLE);
            offRepeatTag.setVisibility(View.GONE);
            offRepeatText.setVisibility(View.GONE);
            onRepeatTag.setVisibility(View.VISIBLE);
        } else {
            if (!wholeEnabled) {
                playMode = 0;
            }
            onRepeatText.setVisibility(View.GONE);
            offRepeatTag.setVisibility(View.VISIBLE);
            offRepeatText.setVisibility(View.VISIBLE);
            onRepeatTag.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the arc menu position to the fragment of the current page; does nothing before the
     * pages load.
     */
    private void onMenuItemSelected(int pos) {
        if (getCurrentFragment() != null)
            getCurrentFragment().onArcMenuClick(pos);
    }

    /**
     * Built only from setupPager, once pages exist; jumpToPage relies on it being set.
     */
    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.book_menu_frame);
        // Makes swipes on the pager turn pages instead of opening the full-screen-touch menu.
        slidingMenu.addIgnoredView(pager);
        // Puts the page list fragment into the menu's frame.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, new MenuDianXListFragment()).commit();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback runs outside the activity, so it is stopped here to keep audio from outliving
        // the screen, after dropping a delayed play and the plays still queued.
        handler.removeMessages(0);
        executor.shutdownNow();
        MediaPlayerUtils.stop();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves on every stop, so the position also survives the app going to the background.
        savePageProgress();
        Log.d(TAG, "onStop: ");
    }

    /**
     * Save page progress
     */
    private void savePageProgress() {
        // The key is the book id as a string and the value is a page index; commit writes
        // synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        if (book != null) {
            editor.putInt("" + book.getBOOK_ID(), currentPosition);
        }
        editor.commit();
    }

    @Override
    public void jumpToPage(int position) {
        // Closes the side menu first so the chosen page is visible, then moves the pager.
        slidingMenu.showContent();
        pager.setCurrentItem(position);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void setupPager() {
        try {
            // The response callback sets pages and BOOK_FOLDER_BASE before calling this, so the
            // adapter and playback can read them.
            pageAdapter = new BookDianXPageFragmentAdapter(getSupportFragmentManager(), pages);
            pager.setAdapter(pageAdapter);
            pager.setOnPageChangeListener(this);
            setupSlidingMenu();
            // Restores the saved page, or 0 if there is none. For example, with 5 saved the pager
            // moves to item 5 below, onPageSelected fires, and page 5 plays after the delay.
            currentPage = prefs.getInt("" + book.getBOOK_ID(), 0);
            // Only the restored page is checked: if it has no items, the three switches are
            // hidden.
            if (pages.get(currentPage).getITEM_COUNT() == 0) {
                repeatSwitch.setVisibility(View.GONE);
                wholeSwitch.setVisibility(View.GONE);
                translateSwitch.setVisibility(View.GONE);
            }
            // The new pager already sits at item 0, so selecting it raises no page-change
            // callback; page 0 is therefore played directly.
            if (currentPage == 0) {
                playCurrentPage();
            }
            horizontal = false;
            // A HORIZONAL value of 1 sets the horizontal flag and forces landscape orientation.
            if (book.getHORIZONAL() == 1) {
                horizontal = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            pager.setCurrentItem(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBookStructure() {
        RequestParams params = new RequestParams("https://api.example/appvoicebook/v2/loadVoiceBookStruct");
        params.addBodyParameter("bookid", "" + bookId);
        // The cache key is the MD5 of the parameters, taken before the cookie and content-type
        // headers are added.
        final String cacheKey = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        // Sends the session id from AppContext as a cookie.
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadBook: url=" + params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                parseResponse(result);
            }

            // Decodes the body, writes the decoded text to the json cache, then parses it. Error
            // code 0 builds the screen, 10 refreshes the token, and any other code or any
            // exception reports a load failure.
            public void parseResponse(String res) {
                try {
                    String result = ResponseDecoder.decode(res);
                    Log.d(TAG, "onSuccess: +" + result);
                    CacheFileUtils.saveCache(cacheDir, cacheKey, result);
                    VoiceBookBase book = new Gson().fromJson(result,
                            new TypeToken<VoiceBookBase>() {
                            }.getType());
                    if (book.getErrorCode() == 0) {
                        // Order matters: pages, the base folder and book are set before
                        // setupPager, because it reads all three.
                        pages = book.getPAGES();
                        BOOK_FOLDER_BASE = book.getBOOK_FOLDER_BASE();
                        setBook(book);
                        setupPager();
                        OnlineVoiceActivity.this.book = book;
                    } else if (book.getErrorCode() == 10) {
                        // The retry comes back through onTokenRetry with the same code.
                        tokenManager.refreshToken(TOKEN_REQUEST_CODE, OnlineVoiceActivity.this);
                    } else {
                        onLoadFailed(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoadFailed(0);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d(TAG, "onError: ");
                // Network errors are reported the same way as a bad reply.
                onLoadFailed(0);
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
     * Skips pages whose ITEM_COUNT is 1 or that have no voice file. The runnable reads currentPage
     * when it runs, not when it is queued. The path is BOOK_FOLDER_BASE plus PAGE_VOICE: for
     * example, base "b/" and voice "p2.mp3" give "b/p2.mp3".
     */
    private void playCurrentPage() {
        if (pages.get(currentPage).getITEM_COUNT() == 1
                || TextUtils.isEmpty(pages.get(currentPage).getPAGE_VOICE()))
            return;
        showVoiceProgress();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MediaPlayerUtils.play(BOOK_FOLDER_BASE + pages.get(currentPage).getPAGE_VOICE(),
                        audioListener, true);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Both indexes are updated: currentPosition is what gets saved, and currentPage is what
        // the pager, fragments and playback read.
        currentPosition = position;
        currentPage = position;
        // Removing the pending play before posting a new one means fast swiping plays only the
        // last page. If pages 2, 3 and 4 are each selected within 300 ms of the previous one, only
        // page 4 plays, 300 ms after it was selected.
        handler.removeMessages(0);
        Log.d(TAG, "onPageSelected: position=" + position);
        handler.sendEmptyMessageDelayed(0, 300);
    }

    public void setBook(VoiceBookBase book) {
        this.book = book;
    }

    @Override
    public BookDianXPageDrawFragment getCurrentFragment() {
        // Casts the adapter's fragment at currentPage, and returns null before the pager is set
        // up.
        return pageAdapter == null ? null : (BookDianXPageDrawFragment) pageAdapter.getFragments()
                .get(currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDialogDismissed() {
    }

    @Event(R.id.back)
    private void onBackClick(View view) {
        finish();
    }

    static String lastDataUri = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: Intent= " + data);
        // A result without an Intent is ignored entirely, including a close result.
        if (data == null) return;
        lastRequestCode = requestCode;
        // Stored in the static lastDataUri. When a result has no URI, the previous value stays and
        // is reused by the URI-based codes below.
        Uri uri = data.getData();
        if (uri != null)
            lastDataUri = uri.toString();
        Log.d(TAG, "onActivityResult: " + lastDataUri);
        // A close result finishes the screen. A login result reloads the book structure, and the
        // request code is still dispatched after that.
        if (resultCode == LoginActivity.RESULT_CLOSE) {
            finish();
        } else {
            if (resultCode == LoginActivity.RESULT_LOGIN) {
                loadBookStructure();
            }
            // Codes 10, 30, 5 and 20 add items of type 1, 3, 5 and 2 from the URI. Codes 3 and 1
            // take the path from the result_path extra. Code 109 notifies the fragment of a video
            // result.
            if (requestCode == 10) {
                addRecordItem(1, lastDataUri);
            } else if (requestCode == 30) {
                addRecordItem(3, lastDataUri);
            } else if (requestCode == 3) {
                addRecordItem(3, data.getStringExtra("result_path"));
            } else if (requestCode == 1) {
                addRecordItem(1, data.getStringExtra("result_path"));
            } else if (requestCode == 5) {
                addRecordItem(5, lastDataUri);
            } else if (requestCode == 20) {
                addRecordItem(2, lastDataUri);
            } else if (requestCode == 109) {
                getCurrentFragment().onVideoResult();
            }
        }
    }

    /**
     * Receives permission outcomes along with the position that was passed to
     * requestPermissionFor.
     */
    public interface PermissionResultListener {
        void onPermissionGranted(int pos);

        void onPermissionDenied();
    }

    private PermissionResultListener permissionListener;

    @Override
    public void requestPermissionFor(ArrayList<String> permissions, final int position) {
        // Outcomes are dropped when no listener has been set.
        requestPermission(permissions, true, new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                if (permissionListener != null) permissionListener.onPermissionGranted(position);
            }

            @Override
            public void onDenied() {
                if (permissionListener != null) permissionListener.onPermissionDenied();
            }
        });
    }

    public void setOnPermissionResultListener(PermissionResultListener listener) {
        this.permissionListener = listener;
    }

    /**
     * Builds the item from bookId, currentPage, the type and the path, with zeros for the other
     * fields; nothing is added before a fragment exists.
     */
    private void addRecordItem(int type, String path) {
        if (getCurrentFragment() != null) {
            MultiItem item = new MultiItem(bookId, 0, currentPage, 0, 0, type, path);
            getCurrentFragment().addItem(item);
        }
    }

    @Override
    public void onTokenRetry(int tokenCode) {
        // Reloads only for retries started with this screen's request code.
        if (tokenCode == TOKEN_REQUEST_CODE) {
            loadBookStructure();
        }
    }

    @Override
    public void onLoadFailed(int tokenCode) {
        super.onLoadFailed(tokenCode);
    }
}
