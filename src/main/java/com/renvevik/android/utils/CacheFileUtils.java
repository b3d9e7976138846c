/*
 * String cache on disk: saveCache writes one file named by key under dir, and readCache reads by
 * full path, so the reader passes dir joined with key.
 */
package com.renvevik.android.utils;

import org.xutils.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 接口返回数据的文件缓存: 每个key一个文件
 */
public class CacheFileUtils {

    public static void saveCache(String dir, String key, String data) {
        File folder = new File(dir);
        // The mkdirs result is ignored; if the folder can't be made, opening the file fails and
        // the IOException is only printed.
        folder.mkdirs();
        FileOutputStream out = null;
        try {
            // Overwrites any earlier cache for the same key.
            out = new FileOutputStream(new File(folder, key));
            IOUtil.writeStr(out, data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeQuietly(out);
        }
    }

    /**
     * @return 缓存的内容, 没有缓存时为null
     */
    public static String readCache(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return IOUtil.readStr(in);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtil.closeQuietly(in);
        }
    }
}
