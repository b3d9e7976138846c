/*
 * Record of one book download, held in memory by DownloadManager and saved through the xUtils
 * database layer, one row per save path. Its fields hold what a download request needs, plus the
 * state and the percent progress.
 */
package com.renvevik.android.download;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 一本书的下载记录, 保存在数据库的download表中
 */
@Table(name = "download")
public class DownloadInfo {
    /**
     * DownloadManager sets this to the MD5 of the path, so one path maps to one row; the database
     * does not generate it.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private String id;
    @Column(name = "bookId")
    private int bookId;
    @Column(name = "url")
    private String url;
    @Column(name = "coverUrl")
    private String coverUrl;
    /**
     * 下载文件的保存路径, 解压后的目录是 path + "_suny100"
     */
    @Column(name = "path")
    private String path;
    @Column(name = "label")
    private String label;
    @Column(name = "type")
    private int type;
    /**
     * Stored as an integer by DownloadManager's column converter.
     */
    @Column(name = "state")
    private DownloadState state;
    /**
     * Percent from 0 to 100, computed from the bytes loaded against the total.
     */
    @Column(name = "progress")
    private int progress;
    /**
     * Both flags are copied into the request parameters each time the download starts.
     */
    @Column(name = "autoResume")
    private boolean autoResume;
    @Column(name = "autoRename")
    private boolean autoRename;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }
}
