/*
 * A view laid over a shelf cover that opens its download record's book when tapped. Clicks do
 * nothing until setDownLoadInfo has installed the listener. The static BOOKCLOSE flag is shared by
 * every instance: opening any book clears it, and no BookView opens another until something sets
 * it true again.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.renvevik.android.activity.BookActivity;
import com.renvevik.android.download.DownloadInfo;
import com.renvevik.android.download.DownloadState;
import com.renvevik.android.reader.Read;
import com.renvevik.android.utils.FileUtils;

/**
 * 书架上盖在封面上的书本视图, 持有这本书的下载记录; 点击下载完成的书打开它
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

    /**
     * The listener is installed only here, so a view that never gets a record does nothing on a
     * tap.
     */
    public void setDownLoadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook();
            }
        });
    }

    /**
     * Opens a finished book as the detail screen does: a text book (type 5) in Read, others in
     * BookActivity. Nothing opens while another book is open.
     */
    private void openBook() {
        // Any state other than FINISHED ignores the tap.
        if (!BOOKCLOSE || downloadInfo.getState() != DownloadState.FINISHED) {
            return;
        }
        Intent intent = new Intent();
        if (downloadInfo.getType() == 5) {
            intent.setClass(getContext(), Read.class);
            intent.putExtra("title", downloadInfo.getLabel());
            // The reader gets a path built from the unzipped folder, the record path plus the
            // _suny100 suffix, through FileUtils.getReadablePath.
            intent.putExtra("path", FileUtils.getReadablePath(downloadInfo.getPath() + "_suny100"));
        } else {
            intent.setClass(getContext(), BookActivity.class);
            intent.putExtra(BookActivity.EXTRA_PATH, downloadInfo.getPath());
            intent.putExtra(BookActivity.EXTRA_BOOK_TYPE, downloadInfo.getType());
        }
        // Cleared before the activity starts, so a quick second tap on any BookView is ignored.
        BOOKCLOSE = false;
        getContext().startActivity(intent);
    }
}
