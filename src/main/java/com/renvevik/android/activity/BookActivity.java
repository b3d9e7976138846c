/*
 * Reads a downloaded book's structure from struct.json in its unzipped folder instead of from the
 * server, then plays each selected page's voice for voiced books. loadBook replaces the parent's
 * network load. onPageSelected, reached through the pager listener that showBook adds, uses the
 * pages and folder base set there.
 */
package com.renvevik.android.activity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.entry.VoiceBookBase;
import com.renvevik.android.utils.MediaPlayerUtils;

import org.xutils.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * 本地书本: 下载解压后的书(EXTRA_PATH是下载的文件, 解压在它加"_suny100"的文件夹里), 按页翻看; 有声绘本(类型1)
 * 翻到一页时播放这页的声音.
 */
public class BookActivity extends DianXActivity {
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_BOOK_TYPE = "book_type";

    /**
     * The unzipped folder holds the pages' files and struct.json, the book's structure in the
     * VoiceBookBase shape.
     */
    @Override
    protected void loadBook() {
        // For a download at "/sdcard/b.zip" the folder is "/sdcard/b.zip_suny100".
        String folder = getIntent().getStringExtra(EXTRA_PATH) + "_suny100";
        FileInputStream in = null;
        try {
            in = new FileInputStream(new File(folder, "struct.json"));
            VoiceBookBase book = new Gson().fromJson(IOUtil.readStr(in), VoiceBookBase.class);
            // Set before showBook so pages resolve their files against this folder; the trailing
            // separator lets file names be appended directly.
            BOOK_FOLDER_BASE = folder + File.separator;
            showBook(book);
            // Called by hand because the pager does not report its first page as selected, so the
            // first voice would not otherwise play.
            onPageSelected(0);
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or parse failure, such as a missing struct.json, ends in the parent's
            // failure toast.
            onLoadFailed(0);
        } finally {
            IOUtil.closeQuietly(in);
        }
    }

    @Override
    public void onPageSelected(int position) {
        DianXPage page = pages.get(position);
        // Type 0 is the default when the extra is absent, so only type 1 plays, and a page with an
        // empty voice name stays silent.
        if (getIntent().getIntExtra(EXTRA_BOOK_TYPE, 0) == 1 && !TextUtils.isEmpty(page.getPAGE_VOICE())) {
            MediaPlayerUtils.play(BOOK_FOLDER_BASE + page.getPAGE_VOICE(), null, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any page voice still playing when the screen goes.
        MediaPlayerUtils.stop();
    }
}
