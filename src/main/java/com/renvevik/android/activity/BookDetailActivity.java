/*
 * Shows the detail screen for one book fetched from the server and lets the user download, extract
 * and open it, or open it online. Network check → loadData → parseBookDetail → findDownloadInfo →
 * showContent is the load path, and it falls back to a cached response when the request fails.
 * Download taps post message 0 to the handler, which either opens a finished book or starts a
 * download. A DownloadListener updates the button with progress and starts UnzipTask on success,
 * and UnzipTask then turns the button into an "open" action that goes back through the handler.
 */
package com.renvevik.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvevik.android.R;
import com.renvevik.android.download.DownloadCallback;
import com.renvevik.android.download.DownloadInfo;
import com.renvevik.android.download.DownloadManager;
import com.renvevik.android.download.DownloadState;
import com.renvevik.android.entry.BookDetail;
import com.renvevik.android.entry.BookMenu;
import com.renvevik.android.entry.HuibenDetail;
import com.renvevik.android.entry.TextBookDetail;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.reader.Read;
import com.renvevik.android.utils.CacheFileUtils;
import com.renvevik.android.utils.FileUtils;
import com.renvevik.android.utils.NetworkUtils;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.ShareHelper;
import com.renvevik.android.utils.StoragePaths;
import com.renvevik.android.utils.ZipUtils;
import com.renvevik.android.widget.MenuListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_book_detail)
public class BookDetailActivity extends BaseActivity {


    /**
     * Intent extra keys. loadData reads EXTRA_BOOK_ID, and a missing extra becomes 0.
     */
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_BOOK = "book";
    public static final String EXTRA_DOWNLOAD_URL = "book_downloal_url";
    private static final String TAG = "BookDetailActivity";

    @ViewInject(R.id.name)
    TextView nameText;
    @ViewInject(R.id.grade)
    TextView gradeText;
    @ViewInject(R.id.subject)
    TextView subjectText;
    @ViewInject(R.id.produce)
    TextView produceText;
    @ViewInject(R.id.descript)
    TextView descriptText;
    @ViewInject(R.id.cover)
    ImageView coverImage;
    @ViewInject(R.id.descrip_layout)
    View descripLayout;
    @ViewInject(R.id.menu_listview)
    MenuListView menuListView;
    @ViewInject(R.id.scrollview)
    ScrollView scrollView;
    @ViewInject(R.id.down_confirm)
    TextView downConfirmButton;
    @ViewInject(R.id.open_online)
    TextView openOnlineButton;

    @ViewInject(R.id.menu_layout)
    View menuLayout;
    @ViewInject(R.id.buttom_view)
    View bottomView;

    @ViewInject(R.id.error_layout)
    View errorLayout;

    /**
     * Built once in onCreate and reused for every cover bind, so the placeholder drawable shows
     * while loading and on failure.
     */
    private ImageOptions imageOptions;
    private BookDetail bookDetail;
    private DownloadManager downloadManager;
    private boolean checked;
    /**
     * The DownloadManager record for this book, set by findDownloadInfo, or null when none
     * matched; showContent and the handler choose the button behaviour from its state.
     */
    private DownloadInfo downloadInfo;
    /**
     * Selects the endpoint, the response class and the screen that opens the book: 0, 1 and 5 are
     * handled, and any other value loads nothing.
     */
    private int bookType;
    private String downloadUrl;
    private String coverUrl;
    /**
     * Filled from the parsed response, not from the intent; it stays 0 until a response with
     * errorCode 0 has been parsed.
     */
    private int bookId;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The image options are built before refreshContent, so they exist by the time the
        // asynchronous response reaches showContent.
        super.onCreate(savedInstanceState);
        downloadManager = DownloadManager.getInstance();
        imageOptions = new ImageOptions.Builder().setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setLoadingDrawableId(R.mipmap.book_disable_cover)
                .setFailureDrawableId(R.mipmap.book_disable_cover)
                .build();

        refreshContent();
        // Cleared on entry; startDownload and resumeDownload set it back to true so the shelf
        // screen knows its list changed.
        ClassifyBookShelfActivity.needRefresh = false;
    }

    /**
     * 检测是否能联网，如果能联网才出现相关布局和数据
     */
    private void refreshContent() {
        // Without a connection only the error layout is shown and nothing is requested; tapping
        // that layout calls this method again.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            errorLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            readIntentExtras();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        }
    }

    /**
     * 读取传递过来的参数
     */
    private void readIntentExtras() {
        // A missing type extra defaults to 0, the menu-based book type.
        bookType = getIntent().getIntExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 0);
        loadData();
    }

    /**
     * 返回
     */
    @Event(R.id.back)
    private void onBackClick(View view) {
        finish();
    }

    /**
     * 如果网络异常的重试点击回参
     */
    @Event(R.id.error_layout)
    private void onRetryClick(View view) {
        refreshContent();

    }

    /**
     * 分享按钮的点击事件
     */
    @Event(R.id.open_share)
    private void onShareClick(View view) {
        // Both values are set only in showContent, so sharing does nothing until the detail has
        // been displayed.
        if (!TextUtils.isEmpty(bookName) && !TextUtils.isEmpty(coverUrl)) {
            ShareHelper.showShareDialog(this, bookName, ShareHelper.getShareUrl(x.app()), coverUrl);
        }
    }

    @Event(R.id.down_confirm)
    private void onDownloadClick(View view) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                // Removing pending message 0 before posting a new one collapses several taps
                // within 300 ms into a single handler run, so one download is started, not
                // several.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0,300);
            }

            @Override
            public void onDenied() {

            }
        });

    }

    /**
     * 在线打开按钮点击事件
     */
    @Event(R.id.open_online)
    private void onOpenOnlineClick(View view) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                // bookId here is the value parsed from the response. Type 0 opens DianXActivity
                // and every other type opens OnlineVoiceActivity; the detail screen is then
                // closed.
                Intent intent = new Intent();
                intent.putExtra("book_id", bookId);
                intent.putExtra("online", true);
                intent.putExtra(BookActivity.EXTRA_BOOK_TYPE, bookType);
                if (bookType == 0) {
                    intent.setClass(BookDetailActivity.this, DianXActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(BookDetailActivity.this, OnlineVoiceActivity.class);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void onDenied() {

            }
        });
    }


    /**
     * 开始下载
     */
    private void startDownload() {
        // The target file name is the app directory plus bookId plus the current millisecond
        // count. For example, bookId 42 at millis 123456 gives <dir>42123456, so each attempt gets
        // a distinct path.
        String savePath = StoragePaths.getAppDirectory();
        DownloadListener downloadListener = new DownloadListener(downConfirmButton, downloadInfo);
        try {
            downloadManager.download(bookId, downloadUrl, coverUrl, savePath + bookId + System.currentTimeMillis(), bookName, true, true, downloadListener, bookType);
            ClassifyBookShelfActivity.needRefresh = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the manager resets the label and tells the user, and needRefresh
            // stays unchanged.
            downConfirmButton.setText("下载");
            Toast.makeText(BookDetailActivity.this, "下载失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 恢复下载
     */
    private void resumeDownload() {
        // Restarts the existing record with a fresh listener bound to the current button; failures
        // are only logged.
        DownloadListener downloadListener = new DownloadListener(downConfirmButton, downloadInfo);
        try {
            downloadManager.start(downloadInfo, downloadListener);
            ClassifyBookShelfActivity.needRefresh = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解压文件
     */
    private void unzipDownload(DownloadInfo downloadInfo) {

        String sourcePath = downloadInfo.getPath();
        // Extraction goes into a sibling directory named after the archive plus a fixed suffix.
        // The handler builds the same path for type 5, so the two must stay in step.
        String destPath = sourcePath + "_suny100";
        File destFile = new File(destPath);
        // An existing directory means the book was already extracted, so no second extraction is
        // started.
        if (!destFile.exists()) {

            new UnzipTask(sourcePath).execute(new String[]{sourcePath, destPath});
        }
    }


    /**
     * 检测是否已下载的数据
     */
    private void findDownloadInfo() {
        // With an empty downloadUrl, no lookup happens and downloadInfo keeps whatever it held.
        if (!TextUtils.isEmpty(downloadUrl)) {
            downloadManager = DownloadManager.getInstance();
            List<DownloadInfo> downloadInfoList = downloadManager.getAll();
            for (int i = 0; i < downloadInfoList.size(); i++) {
                DownloadInfo info = downloadInfoList.get(i);
                // A record matches by URL or by book id. The loop does not stop early, so the last
                // matching record wins, and with no match the previous value is kept.
                if (downloadUrl.equals(info.getUrl()) || bookId == info.getBookId()) {
                    downloadInfo = info;
                    Log.d(TAG, "checkDownInfo: downloadInfo=" + downloadInfo);
                }
            }
        }
    }


    /**
     * 加载网络数据
     */
    private void loadData() {
        // This local shadows the field. The request uses the intent id, and the field is set later
        // from the response.
        int bookId = getIntent().getIntExtra(EXTRA_BOOK_ID, 0);
        String url = "http://www.bookapp.example/";
        // Each type has its own endpoint. Type 1 hides the download button and type 5 hides the
        // online button, and any other type sends the bare base address.
        if (bookType == 0) {
            url += "appBook/v2/pointBookMenu";
        } else if (1 == bookType) {
            url += "appvoicebook/v2/voiceBookDetail";
            downConfirmButton.setVisibility(View.GONE);
        } else if (5 == bookType) {
            url += "apptextbook/v2/textBookDetail";
            openOnlineButton.setVisibility(View.GONE);
        }
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("bookid", bookId + "");
        Log.d(TAG, "loadData: url=" + params.toString());
        // The key is the MD5 of the request description, so the same book and endpoint always read
        // and write the same cache file.
        final String cacheKey = MD5.md5(params.toString());
        final String cacheDir = FileUtil.getCacheDir("json").getAbsolutePath();
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                saveAndParse(result);
            }

            // The order is decode, parse and then cache, so only a response that parsed without
            // throwing is stored. Any exception is routed to onError, which falls back to the
            // cached copy.
            public void saveAndParse(String result) {
                try {
                    String decoResult = ResponseDecoder.decode(result);
                    Log.d(TAG, "onSuccess: +" + decoResult);
                    parseBookDetail(decoResult);
                    CacheFileUtils.saveCache(cacheDir, cacheKey, decoResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e, true);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The cache holds already decoded text, so it goes straight to parseBookDetail.
                // With no cache the screen shows the error layout just as refreshContent does
                // offline.
                String result = CacheFileUtils.readCache(cacheDir + File.separator + cacheKey);
                if (!TextUtils.isEmpty(result)) {
                    parseBookDetail(result);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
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
     * 解析书籍详情数据
     */
    private void parseBookDetail(String result) {
        // Each type is read into its own response class, and errorCode 0 means success.
        // downloadUrl and bookId are assigned before findDownloadInfo because the lookup matches
        // on them, and showContent runs after the lookup so the button reflects the found record.
        switch (bookType) {
            case 0:
                BookDetail bookDetail = new Gson().fromJson(result, new TypeToken<BookDetail>() {
                }.getType());
                if (bookDetail != null && bookDetail.getErrorCode() == 0) {
                    downloadUrl = bookDetail.getDOWNLOAD_URL();
                    bookId = bookDetail.getBOOK_ID();

                    findDownloadInfo();
                    showContent(bookDetail.getBOOK_NAME(), bookDetail.getG_NAME(), bookDetail.getS_NAME(), bookDetail.getP_NAME(), bookDetail.getBOOK_DESCRIPTION(), bookDetail.getBOOK_IMAGE(), bookDetail.getMENU());
                    // Only type 0 hides the button here when the response has no download URL.
                    if (TextUtils.isEmpty(bookDetail.getDOWNLOAD_URL())) {
                        downConfirmButton.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(this, bookDetail.getErrorInfo(), Toast.LENGTH_LONG).show();
                }

                break;
            case 1:
                HuibenDetail huibenDetail = new Gson().fromJson(result, new TypeToken<HuibenDetail>() {
                }.getType());
                if (huibenDetail != null && huibenDetail.getErrorCode() == 0) {
                    bookId = huibenDetail.getBOOK_ID();
                    downloadUrl = huibenDetail.getDOWNLOAD_URL();
                    findDownloadInfo();
                    // Types 1 and 5 carry no grade, subject, producer or menu, so those texts are
                    // blank and the menu layout is hidden.
                    showContent(huibenDetail.getBOOK_NAME(), "", "", "", huibenDetail.getBOOK_DESCRIPTION(), huibenDetail.getBOOK_IMAGE(), null);
                } else {
                    Toast.makeText(this, huibenDetail.getErrorInfo(), Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                TextBookDetail textBookDetail = new Gson().fromJson(result, new TypeToken<TextBookDetail>() {
                }.getType());
                if (textBookDetail != null && textBookDetail.getErrorCode() == 0) {
                    bookId = textBookDetail.getBOOK_ID();
                    downloadUrl = textBookDetail.getDOWNLOAD_URL();
                    findDownloadInfo();
                    showContent(textBookDetail.getBOOK_NAME(), "", "", "", textBookDetail.getBOOK_DESCRIPTION(), textBookDetail.getBOOK_IMAGE(), null);
                } else {
                    Toast.makeText(this, textBookDetail.getErrorInfo(), Toast.LENGTH_LONG).show();

                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示书籍的详情数据
     *
     * @param bookName    书籍名称
     * @param gradeName   入学年级
     * @param subjectName 学科
     * @param producName  版本
     * @param descrip     内容简介
     * @param cover       书籍封面
     * @param list        菜单列表
     */
    private void showContent(String bookName, String gradeName, String subjectName, String producName, String descrip, final String cover, final List<BookMenu> list) {
        // Kept for the share button and for the download call in startDownload.
        coverUrl = cover;
        this.bookName = bookName;


        // The button shows the open label when the record is finished. A running download gets a
        // new listener bound to this screen plus the dialog. Any other state shows the pause
        // label, and its click listener replaces the annotated click handler, since a view holds
        // one click listener, so a tap resumes the download.
        if (downloadInfo != null) {
            if (downloadInfo.getState() == DownloadState.FINISHED) {
                if (bookType == 5) {
                    downConfirmButton.setText(R.string.open);
                } else {
                    downConfirmButton.setText(R.string.open_local);
                }
            } else if (downloadInfo.getState() == DownloadState.STARTED) {
                resumeDownload();
                downConfirmButton.setText(R.string.downloading);
                showDownloadingDialog();

            } else {
                downConfirmButton.setText(R.string.pause);
                downConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resumeDownload();
                    }
                });
            }

            // A record without a URL hides the button, whatever state was set above.
            if (TextUtils.isEmpty(downloadInfo.getUrl())) {//没有下载链接的不能下载
                downConfirmButton.setVisibility(View.GONE);
            }
        }

        if (bookType == 1) {
            openOnlineButton.setText("在线打开");
        }
        nameText.setText(bookName);
        gradeText.setText(gradeName);
        subjectText.setText(subjectName);
        produceText.setText(producName);

        if (TextUtils.isEmpty(descrip)) {
            descripLayout.setVisibility(View.GONE);
        } else {
            descripLayout.setVisibility(View.VISIBLE);
            descriptText.setText(descrip);
        }

        x.image().bind(coverImage, cover, imageOptions, null);


        // Only type 0 passes a menu list. After the adapter is set the scroll view returns to the
        // top.
        if (list != null && list.size() > 0) {
            menuLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "showContent: list.size=" + list.size());
            MenuAdapter adapter = new MenuAdapter(list);
            menuListView.setAdapter(adapter);
            scrollView.smoothScrollTo(0, 0);
        } else {
            menuLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 显示下载中对话框
     */
    private void showDownloadingDialog() {
        // A plain dialog whose tip button is its only way to dismiss it from the layout.
        View view = LayoutInflater.from(this).inflate(R.layout.downloading_dialog, null);
        Button btn = (Button) view.findViewById(R.id.tip);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Created during construction on the main thread, so messages run on the UI thread. The record
     * is looked up again because a download may have been created since the page loaded. A
     * finished type 5 book opens in Read with the extracted directory, and other types open
     * BookActivity with the download path. An unfinished record only changes the label, and no
     * record starts a new download.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            findDownloadInfo();
            if (downloadInfo != null) {
                if (downloadInfo.getState() == DownloadState.FINISHED) {
                    Intent intent = new Intent();
                    if (bookType == 5) {
                        intent.setClass(BookDetailActivity.this, Read.class);
                        intent.putExtra("title", downloadInfo.getLabel());
                        intent.putExtra("path", FileUtils.getReadablePath(downloadInfo.getPath() + "_suny100"));
                    } else {
                        intent.putExtra(BookActivity.EXTRA_PATH, downloadInfo.getPath());
                        intent.putExtra(BookActivity.EXTRA_BOOK_TYPE, downloadInfo.getType());
                        intent.setClass(BookDetailActivity.this, BookActivity.class);
                    }

                    startActivity(intent);
                    finish();
                } else {
                    downConfirmButton.setText(R.string.downloading);

                }
            } else {
                downConfirmButton.setText(R.string.downloading);
                startDownload();
            }
        }

    };


    /**
     * Caches the title view so recycled rows skip findViewById.
     */
    class MenuViewHolder {
        private TextView menuName;
    }

    /**
     * Backs the menu list with the given list as is; the item id is simply the position.
     */
    class MenuAdapter extends BaseAdapter {
        List<BookMenu> menus;

        public MenuAdapter(List<BookMenu> menus) {
            this.menus = menus;
        }

        @Override
        public int getCount() {
            return menus.size();
        }

        @Override
        public Object getItem(int position) {
            return menus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder holder = null;
            // A null convertView means a new row is inflated and tagged with its holder; otherwise
            // the holder is read back from the tag.
            if (convertView == null) {
                holder = new MenuViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.menu_list_item, null);
                holder.menuName = (TextView) convertView.findViewById(R.id.menu_name);
                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }
            BookMenu menu = menus.get(position);
            holder.menuName.setText(menu.getMENU_TITLE());
            return convertView;
        }
    }

    /**
     * Passes the button and record to DownloadCallback. confirmButton carries an injection
     * annotation, but nothing in this class assigns it.
     */
    class DownloadListener extends DownloadCallback {

        @ViewInject(R.id.down_confirm)
        TextView confirmButton;

        public DownloadListener(View view, DownloadInfo info) {
            super(view, info);
        }


        @Override
        public void onStarted() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onProgress(long total, long current) {
            // The ratio is computed in double and then truncated, so 350 of 1000 bytes gives 35.
            int progress = (int) ((current / (double) total) * 100);
            confirmButton.setText("下载(" + progress + "%)");
            Log.d(TAG, "onLoading: 正在下载(" + progress + "%)");
        }

        @Event(R.id.down_confirm)
        private void onConfirmClick(View view) {

            // WAITING and STARTED pause the download, while ERROR and STOPPED restart it with this
            // same listener. Other states leave the button unchanged.
            DownloadState state = downloadInfo.getState();
            switch (state) {
                case WAITING:
                case STARTED:
                    downloadManager.pause(downloadInfo);
                    confirmButton.setText("暂停");
                    Log.d(TAG, "case STARTED:");
                    break;
                case ERROR:
                case STOPPED:
                    downloadManager.start(downloadInfo, this);
                    confirmButton.setText("开始");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDownloadSuccess(File file) {
            // Extraction starts only after a successful download; UnzipTask changes the label once
            // it finishes.
            confirmButton.setText("正在解压");
            unzipDownload(downloadInfo);
        }

        @Override
        public void onDownloadError(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onDownloadCancelled(Callback.CancelledException cex) {
        }
    }

    /**
     * Extracts the archive at params[0] into the directory at params[1] off the UI thread; the
     * stored zipPath is the archive deleted on success.
     */
    class UnzipTask extends AsyncTask {
        String zipPath;

        public UnzipTask(String zipPath) {
            this.zipPath = zipPath;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return unzip((String[]) params);
        }

        /**
         * Returns false only when ZipUtils throws IOException; otherwise it returns true.
         */
        protected Boolean unzip(String... params) {
            boolean result = true;
            File file = new File(params[0]);
            try {
                ZipUtils.unzip(file, params[1]);
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            return result;

        }


        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so the button and toast can be updated here.
            onUnzipFinished((Boolean) o);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onUnzipFinished(Boolean result) {
            super.onPostExecute(result);
            // On success the archive is deleted and the button becomes an open action. Its click
            // goes through the handler, which now finds the record finished and opens the book.
            if (result) {
                //删除压缩包
                new File(zipPath).delete();
                if (bookType == 5) {
                    downConfirmButton.setText(R.string.open);
                } else {
                    downConfirmButton.setText(R.string.open_local);
                }
                downConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 300);
                    }
                });
            } else {
                // On failure the archive stays in place and the label keeps "正在解压".
                Toast.makeText(BookDetailActivity.this, "初始化失败！", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Progress values are only passed on to the base implementation.
            onUnzipProgress((Integer[]) values);
        }

        protected void onUnzipProgress(Integer... values) {
            super.onProgressUpdate(values);
        }


    }
}
