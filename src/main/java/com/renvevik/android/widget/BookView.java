package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renvevik.android.download.DownloadInfo;

/**
 * 书架上盖在封面上的书本视图, 持有这本书的下载记录
 */
public class BookView extends View {
    /**
     * 书架回到前台时置为true: 没有打开中的书
     */
    public static boolean BOOKCLOSE = true;
    private DownloadInfo downloadInfo;

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownLoadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }
}
