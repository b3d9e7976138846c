/*
 * Shows a grid of downloaded books of one type, taken from the intent's EXTRA_BOOK_TYPE, followed
 * by an "add" entry that opens OnlineBookActivity. After storage permission is granted, loadBooks
 * reads every record from the DownloadManager singleton, deletes finished records whose files are
 * gone, and hands the matching ones to BookAdapter. Each grid item gets a DownloadHolder that
 * receives download callbacks. Once a download finishes, UnzipTask extracts the archive into a
 * sibling "_suny100" folder and deletes the archive. startedPaths keeps a path from being
 * extracted twice, and edit mode shows per-book delete icons that confirm before removing the
 * record.
 */
package com.renvevik.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.renvevik.android.R;
import com.renvevik.android.download.DownloadInfo;
import com.renvevik.android.download.DownloadManager;
import com.renvevik.android.download.DownloadState;
import com.renvevik.android.download.DownloadCallback;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.utils.ZipUtils;
import com.renvevik.android.widget.BookView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_classifybook)
public class ClassifyBookShelfActivity extends BaseActivity {
    private static final String TAG = "ClassifyBookActivity";
    /**
     * Public static flag that other code can set. onRestart reloads the shelf while it is true,
     * and it is cleared only in onCreate.
     */
    public static boolean needRefresh = false;
    @ViewInject(R.id.online_book_grid)
    private GridView gridView;
    @ViewInject(R.id.title_tv)
    private TextView titleView;
    @ViewInject(R.id.cancel_edit)
    private TextView cancelEditView;
    @ViewInject(R.id.edit_book)
    private View editBookView;
    /**
     * The default options built in onCreate are replaced in loadBooks before any adapter exists.
     */
    private ImageOptions imageOptions;
    private DownloadManager downloadManager;
    private List<DownloadInfo> downloadInfos;
    /**
     * Holds the archive paths whose extraction has begun. No entry is ever removed, so each path
     * is extracted at most once per activity instance, even if the archive was missing when the
     * path was marked.
     */
    private Map<String, String> startedPaths;
    /**
     * Defaults to 0 when the extra is absent. Only 0 and 5 set a title, so other values leave the
     * layout's title text.
     */
    private int bookType;
    private BookAdapter adapter;
    /**
     * getView reads this to decide whether each book shows its delete icon, and loadBooks reads it
     * so a reload does not show the edit button mid-edit.
     */
    private boolean editMode = false;

    @Event(R.id.back)
    private void onBackClicked(View view) {
        this.finish();
    }

    @Event(R.id.edit_book)
    private void onEditClicked(View view) {
        // The list is redrawn so every book item shows its delete icon.
        editMode = true;
        cancelEditView.setVisibility(View.VISIBLE);
        editBookView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Event(R.id.cancel_edit)
    private void onCancelEditClicked(View view) {
        // Leaves edit mode and redraws the list so the delete icons are hidden again.
        editMode = false;
        cancelEditView.setVisibility(View.GONE);
        editBookView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageOptions = new ImageOptions.Builder().build();
        startedPaths = new HashMap<String, String>();
        bookType = getIntent().getIntExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 0);
        if (bookType == 0) {
            titleView.setText("互动课本");
        } else if (bookType == 5) {
            titleView.setText("名著阅读");
        }
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Books load only after storage read permission is granted. On denial the grid stays empty,
        // no adapter is set and editing is hidden, as on a shelf without books.
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                loadBooks();
            }

            @Override
            public void onDenied() {
                editBookView.setVisibility(View.GONE);
            }
        });
        // Cleared at creation. After this, only another writer sets it, and onRestart checks it.
        needRefresh = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Sets BookView's static BOOKCLOSE flag on every start, including returns from other
        // screens.
        BookView.BOOKCLOSE = true;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is not cleared here, so every later restart also reloads while it stays true.
        if (needRefresh) {
            loadBooks();
        }
    }

    /**
     * Each call builds a new list and a new adapter, dropping the previous ones. For example, with
     * record A (type 0, files present), B (type 5) and C (type 0, FINISHED, both paths missing), a
     * type 0 shelf shows [A, add entry], C is deleted from the database and B is skipped.
     */
    public void loadBooks() {
        bookType = getIntent().getIntExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 0);
        downloadManager = DownloadManager.getInstance();
        List<DownloadInfo> downloadInfoList = downloadManager.getAll();
        List<DownloadInfo> delInfos = new ArrayList<>();
        downloadInfos = new ArrayList<>();
        for (DownloadInfo downloadInfo : downloadInfoList) {
            // Drops records marked FINISHED whose extracted "_suny100" folder and archive are both
            // gone, and keeps the rest only if they match this shelf's book type.
            if (!new File(downloadInfo.getPath() + "_suny100").exists() && !new File(downloadInfo.getPath()).exists() &&
                    downloadInfo.getState() == DownloadState.FINISHED) {
                delInfos.add(downloadInfo);// 删除记录数据
            } else if (downloadInfo.getType() == bookType) {
                downloadInfos.add(downloadInfo);
            }
        }
        // Editing is hidden when the shelf has no real books, since the add entry alone cannot be
        // deleted, and shown again once it has some, unless the shelf is being edited.
        if (downloadInfos.size() == 0){
            editBookView.setVisibility(View.GONE);
        } else if (!editMode) {
            editBookView.setVisibility(View.VISIBLE);
        }

        // 添加item
        downloadInfos.add(new DownloadInfo());
        // Stale records are removed only after the loop has finished iterating getAll's list. A
        // failed delete is only printed, so the record is checked again on the next load.
        for (DownloadInfo downloadInfo : delInfos) {
            try {
                downloadManager.deleteInfo(downloadInfo);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // The disabled-cover image appears while a cover loads and when loading fails.
        imageOptions = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setLoadingDrawableId(R.mipmap.book_disable_cover)
                .setFailureDrawableId(R.mipmap.book_disable_cover)
                .build();

        adapter = new BookAdapter(downloadInfos);
        gridView.setAdapter(adapter);
    }

    private void openOnlineBook() {
        Intent intent = new Intent();
        intent.setClass(ClassifyBookShelfActivity.this, OnlineBookActivity.class);
        // Passes this shelf's type on to the online list.
        intent.putExtra(ModuleBFragment.EXTRA_BOOK_TYPE, bookType);
        startActivity(intent);
    }

    /**
     * Returns the absolute path of the first entry in the folder whose name starts with "book". It
     * returns null when the folder is missing, empty, unreadable or has no match. Given a folder
     * "123_suny100" holding "book.jpg" and "data", the result is ".../123_suny100/book.jpg".
     * listFiles order is unspecified, so with several matches any one may win.
     */
    private String findBookFile(String path) {
        String bookPath = null;
        File bookDir = new File(path);
        if (!bookDir.exists())
            return null;
        File[] files = bookDir.listFiles();
        if (files == null || files.length == 0)
            return null;
        for (File file : files) {
            if (file.getName().startsWith("book"))
                return file.getAbsolutePath();

        }
        return bookPath;
    }

    /**
     * The database row is deleted first. If that throws, the list and grid stay unchanged. Files
     * on disk are left in place.
     */
    private void deleteBook(DownloadInfo info) throws DbException {
        downloadManager.deleteInfo(info);
        downloadInfos.remove(info);
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(final DownloadInfo info) {
        new AlertDialog.Builder(ClassifyBookShelfActivity.this)
                .setMessage("确定要删除这本书？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any failure is only printed, and the book stays on the shelf.
                        try {
                            deleteBook(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // Cancel does nothing beyond the dialog closing.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Extracts the archive at the record's path into that path plus "_suny100", so "/x/123"
     * becomes "/x/123_suny100". It is reached both from getView for FINISHED records and from
     * onDownloadSuccess.
     */
    private void startUnzip(DownloadHolder holder) {
        String targetPath = holder.downloadInfo.getPath();
        // Extraction starts only when the target folder does not exist yet and this path is not
        // already marked. Progress callbacks from several holders of the same record can all reach
        // onDownloadSuccess.
        if (!new File(targetPath + "_suny100").exists() && startedPaths.get(targetPath) == null) {
            if (startedPaths.get(targetPath) == null) {// 该路径下的文件没有开启解压
                startedPaths.put(targetPath, targetPath);// 标记为开启解压
                File file = new File(targetPath);
                // If the archive is already gone, the path stays marked and nothing is extracted
                // in this instance.
                if (file.exists()) {
                    new UnzipTask(targetPath, holder).execute(targetPath, targetPath + "_suny100");
                }
            }

        }
    }


    /**
     * Runs ZipUtils.unzip on a background thread and updates the captured holder's views on the
     * main thread afterwards.
     */
    class UnzipTask extends AsyncTask<String, Integer, Boolean> {
        String path;

        DownloadHolder holder;

        public UnzipTask(String path, DownloadHolder holder) {
            this.path = path;
            this.holder = holder;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = true;
            String srcPath = params[0];
            String desPath = params[1];
            File srcFile = new File(srcPath);
            try {
                ZipUtils.unzip(srcFile, desPath);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException marks the run as failed. The archive is kept and the path stays
                // in startedPaths, so no retry happens in this instance.
                success = false;
            }
            return success;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();


        }

        /**
         * On success the archive is deleted, leaving only the extracted folder. loadBooks still
         * keeps the record because one of the two paths exists. On failure the ring keeps its last
         * text.
         */
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                new File(path).delete();
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadInfo.setState(DownloadState.FINISHED);
                holder.bookView.setDownLoadInfo(holder.downloadInfo);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

    }


    /**
     * Receives download callbacks for one record and updates that item's progress ring and book
     * view. getView creates fresh holders on every bind.
     */
    public class DownloadHolder extends DownloadCallback {

        @ViewInject(R.id.book_nm)
        TextView nameView;
        @ViewInject(R.id.book_image)
        ImageView coverView;
        @ViewInject(R.id.download_pb)
        DonutProgress progressBar;
        @ViewInject(R.id.bookview)
        BookView bookView;
        @ViewInject(R.id.book_layout)
        View layout;
        @ViewInject(R.id.delete)
        ImageView deleteView;


        public DownloadHolder(View view, DownloadInfo downloadInfo) {
            super(view, downloadInfo);
        }

        /**
         * Reads the record's current state from the manager by id rather than the holder's copy.
         * Pausing stores "stop" under the id in SharedPrefs, and resuming clears it to an empty
         * string. The ring's text is set right away, before any callback arrives.
         */
        @Event(R.id.download_pb)
        private void onActionClick(View view) {
            DownloadInfo info = downloadManager.getDownloadInfo(downloadInfo.getId());
            DownloadState state = info.getState();
            switch (state) {
                case WAITING:
                case STARTED:
                    downloadManager.pause(downloadInfo);
                    progressBar.setText("暂停");
                    SharedPrefs.put(getApplicationContext(), info.getId(), "stop");
                    break;
                case ERROR:
                case STOPPED:
                    downloadManager.start(downloadInfo, this);
                    progressBar.setText("开始");
                    SharedPrefs.put(getApplicationContext(), info.getId(), "");
                    break;
                // A finished download only relabels the ring, and tapping it does not open or
                // re-extract the book.
                case FINISHED: {
                    progressBar.setText("完成");
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void bindInfo(DownloadInfo downloadInfo) {
            super.bindInfo(downloadInfo);

        }


        @Override
        public void onWaiting() {
            progressBar.setText("等待");
        }

        @Override
        public void onStarted() {
            progressBar.setText("开始");

        }

        /**
         * The percentage comes from the record's stored progress, not from the total and current
         * arguments.
         */
        @Override
        public void onProgress(long total, long current) {
            progressBar.setText(downloadInfo.getProgress() + "%");
            progressBar.setProgress(downloadInfo.getProgress());
        }

        @Override
        public void onDownloadSuccess(File originFile) {
            startUnzip(this);
            progressBar.setText("解压");
        }

        /**
         * Errors leave the ring at its last text. The user can tap it to restart from the ERROR
         * state.
         */
        @Override
        public void onDownloadError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onDownloadCancelled(Callback.CancelledException cex) {

        }
    }


    /**
     * Wraps the same list object as downloadInfos, so removals in deleteBook appear after
     * notifyDataSetChanged.
     */
    private class BookAdapter extends BaseAdapter {
        private List<DownloadInfo> infos;

        private BookAdapter(List<DownloadInfo> infos) {
            this.infos = infos;
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int i) {
            return infos.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when a book is deleted.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {


            final DownloadInfo downloadInfo = infos.get(position);
            // A new item view is inflated on every call and the recycled view is ignored. Every
            // bind therefore creates new holders and new download callbacks.
            final View itemView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_item, null);


            final DownloadHolder holder = new DownloadHolder(itemView, downloadInfo);

            RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The cover is 25.3% of the screen width with a 0.7 width-to-height ratio. On a 1080
            // px screen this gives width 273 and height (int)(273/0.7) = 390. The item adds 50 dp
            // below the cover for the name.
            int width = (int) (MainActivity.screenWidth * 0.253);
            int height = (int) (width / 0.7);
            coverLayoutParams.width = width;
            coverLayoutParams.height = height;
            holder.coverView.setLayoutParams(coverLayoutParams);
            RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayoutParams.width = width;
            itemLayoutParams.height = height + DensityUtil.dip2px(50);
            itemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            holder.layout.setLayoutParams(itemLayoutParams);

            // 没有书名的条目是“添加书本”入口
            if (downloadInfo.getLabel() == null) {

                holder.coverView.setImageResource(R.mipmap.book_default);
                holder.nameView.setText("添加");
                holder.progressBar.setVisibility(View.GONE);
                holder.coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOnlineBook();
                    }
                });

            } else {
                holder.bindInfo(downloadInfo);
                String bookPath = downloadInfo.getPath() + "_suny100";
                // A cover image inside the extracted folder takes precedence over the remote cover
                // URL.
                String coverUrl = findBookFile(bookPath);
                if (TextUtils.isEmpty(coverUrl))
                    coverUrl = downloadInfo.getCoverUrl();
                x.image().bind(holder.coverView, coverUrl, imageOptions, null);
                holder.nameView.setText(downloadInfo.getLabel());
                holder.bookView.setDownLoadInfo(downloadInfo);
                // FINISHED records start extraction if it has not run yet. STARTED records are
                // restarted with another new holder on the same item view as the callback. Any
                // other state shows as paused with its stored progress, and a tap sets STARTED
                // before restarting.
                if (downloadInfo.getState() == DownloadState.FINISHED) {
                    holder.progressBar.setVisibility(View.GONE);
                    startUnzip(holder);
                } else if (downloadInfo.getState() == DownloadState.STARTED) {
                    downloadManager.start(downloadInfo, new DownloadHolder(itemView, downloadInfo));
                } else {
                    holder.progressBar.setText("暂停");
                    holder.progressBar.setProgress(downloadInfo.getProgress());
                    holder.progressBar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadInfo.setState(DownloadState.STARTED);
                            downloadManager.start(downloadInfo, new DownloadHolder(itemView, downloadInfo));
                        }
                    });
                }

                // The delete icon is shown only in edit mode, though its click listener is
                // attached in both modes.
                if (editMode) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteView.setVisibility(View.GONE);
                }
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete(downloadInfo);
                    }
                });
            }
            return itemView;
        }
    }
}
