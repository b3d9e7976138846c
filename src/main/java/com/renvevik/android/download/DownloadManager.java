/*
 * Keeps every download record in memory and in a database, and runs active ones as xUtils HTTP
 * downloads on a two-thread priority executor. tasks maps a record id to its running task. A task
 * writes state and progress back to its record and notifies its receiver only while it is still
 * the mapped task, so pause and delete can drop it at once and late callbacks are ignored. start
 * reuses a running task by swapping in the new receiver, so a screen can reattach to a download
 * already in progress.
 */
package com.renvevik.android.download;

import android.database.Cursor;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.common.util.MD5;
import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.db.sqlite.ColumnDbType;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * 下载管理: 记录存在数据库中, 用xUtils的http下载, 支持暂停后断点续传
 */
public class DownloadManager {
    private static DownloadManager instance;
    private final DbManager db;
    /**
     * The same objects that are saved in the database; getAll returns a copy of the list that
     * still holds these same records.
     */
    private final List<DownloadInfo> downloadInfos;
    /**
     * Maps a record id to its live task. An entry exists only from start until the task's
     * onFinished, a pause or a delete.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<>();
    /**
     * At most two downloads run at once; the rest wait in the executor.
     */
    private final Executor executor = new PriorityExecutor(2, true);

    private DownloadManager() {
        // Must be registered before the database reads any DownloadInfo, or the state column could
        // not be converted.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new StateConverter());
        try {
            db = x.getDb(new DbManager.DaoConfig().setDbName("download.db").setDbVersion(1));
            List<DownloadInfo> saved = db.findAll(DownloadInfo.class);
            // An empty list is used if findAll returns null.
            downloadInfos = saved == null ? new ArrayList<DownloadInfo>() : saved;
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lazy singleton; synchronized so two threads cannot each build a manager.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public List<DownloadInfo> getAll() {
        return new ArrayList<>(downloadInfos);
    }

    /**
     * Linear search by id; returns null when no record matches.
     */
    public DownloadInfo getDownloadInfo(String id) {
        for (DownloadInfo info : downloadInfos) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * 停止下载并删除记录
     */
    public void deleteInfo(DownloadInfo info) throws DbException {
        DownloadTask task = tasks.remove(info.getId());
        if (task != null) {
            // The task is cancelled after removal from tasks, so its late callbacks fail update()
            // and leave the deleted record alone.
            task.cancelable.cancel();
        }
        db.delete(info);
        downloadInfos.remove(info);
    }

    public void pause(DownloadInfo info) {
        DownloadTask task = tasks.remove(info.getId());
        // The passed record is marked stopped and saved even when nothing was running.
        info.setState(DownloadState.STOPPED);
        if (task != null) {
            task.cancelable.cancel();
            // The task's record may be a different object with the same id, so it is marked
            // stopped too.
            task.info.setState(DownloadState.STOPPED);
            task.callback.onStopped();
        }
        save(info);
    }

    /**
     * 开始或继续下载; 已在下载时只换成新的接收者
     */
    public void start(DownloadInfo info, DownloadCallback callback) {
        DownloadTask task = tasks.get(info.getId());
        // If the download is already running, only the receiver changes, and it is bound to the
        // task's record, not to the one passed in.
        if (task != null) {
            task.callback = callback;
            callback.bindInfo(task.info);
            return;
        }
        callback.bindInfo(info);
        RequestParams params = new RequestParams(info.getUrl());
        params.setAutoResume(info.isAutoResume());
        params.setAutoRename(info.isAutoRename());
        params.setSaveFilePath(info.getPath());
        params.setExecutor(executor);
        params.setCancelFast(true);
        task = new DownloadTask(info, callback);
        tasks.put(info.getId(), task);
        // The task is in tasks before the request starts, so its first callback already passes
        // update().
        task.cancelable = x.http().get(params, task);
    }

    /**
     * 添加下载记录并开始下载
     */
    public void download(int bookId, String url, String coverUrl, String path, String label, boolean autoResume,
                         boolean autoRename, DownloadCallback callback, int type) throws DbException {
        DownloadInfo info = new DownloadInfo();
        // The id comes from the save path, so saveOrUpdate replaces any row saved earlier for the
        // same path.
        info.setId(MD5.md5(path));
        info.setBookId(bookId);
        info.setUrl(url);
        info.setCoverUrl(coverUrl);
        info.setPath(path);
        info.setLabel(label);
        info.setType(type);
        info.setAutoResume(autoResume);
        info.setAutoRename(autoRename);
        info.setState(DownloadState.WAITING);
        db.saveOrUpdate(info);
        downloadInfos.add(info);
        start(info, callback);
    }

    private void save(DownloadInfo info) {
        try {
            db.saveOrUpdate(info);
        } catch (DbException e) {
            // Save failures are only logged; the in-memory record keeps its new state.
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * 一次下载; 暂停或删除后它不再是当前任务, 迟到的回调不再改动记录
     */
    private class DownloadTask implements Callback.ProgressCallback<File> {
        final DownloadInfo info;
        DownloadCallback callback;
        Callback.Cancelable cancelable;

        DownloadTask(DownloadInfo info, DownloadCallback callback) {
            this.info = info;
            this.callback = callback;
        }

        private boolean update(DownloadState state) {
            // A task that is no longer mapped for its id changes nothing and notifies no one.
            if (tasks.get(info.getId()) != this) {
                return false;
            }
            info.setState(state);
            save(info);
            return true;
        }

        @Override
        public void onWaiting() {
            if (update(DownloadState.WAITING)) {
                callback.onWaiting();
            }
        }

        @Override
        public void onStarted() {
            if (update(DownloadState.STARTED)) {
                callback.onStarted();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // Progress is counted only while downloading with a known size; for example, 30 of 120
            // bytes gives 30*100/120=25, computed in long before the cast.
            if (isDownloading && total > 0) {
                info.setProgress((int) (current * 100 / total));
                // Every progress tick also writes the record to the database.
                if (update(DownloadState.STARTED)) {
                    callback.onProgress(total, current);
                }
            }
        }

        @Override
        public void onSuccess(File result) {
            if (update(DownloadState.FINISHED)) {
                callback.onDownloadSuccess(result);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            if (update(DownloadState.ERROR)) {
                callback.onDownloadError(ex, isOnCallback);
            }
        }

        @Override
        public void onCancelled(CancelledException cex) {
            // Forwarded even after a pause or delete, so the receiver may see this after
            // onStopped.
            callback.onDownloadCancelled(cex);
        }

        @Override
        public void onFinished() {
            // Removes the entry only if it is still this task, so a newer start for the same id
            // keeps its entry.
            if (tasks.get(info.getId()) == this) {
                tasks.remove(info.getId());
            }
        }
    }

    /**
     * DownloadState 在数据库中存为整数
     */
    private static class StateConverter implements ColumnConverter<DownloadState> {
        @Override
        public DownloadState getFieldValue(Cursor cursor, int index) {
            // A null column reads back as a null state; other values go through
            // DownloadState.valueOf(int).
            return cursor.isNull(index) ? null : DownloadState.valueOf(cursor.getInt(index));
        }

        @Override
        public Object fieldValue2DbValue(DownloadState fieldValue) {
            return fieldValue == null ? null : fieldValue.value();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }
    }
}
