/*
 * Path helpers that build dated upload prefixes and find the text file in an unpacked book folder.
 */
package com.renvevik.android.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 文件路径工具
 */
public class FileUtils {

    /**
     * 上传文件的路径前缀: 目录加当天的子目录, 如 questions/20261216/
     */
    public static String getUploadPrefix(String dir) {
        // dir must end with a slash, since the date folder and its slash are appended directly.
        return dir + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + "/";
    }

    /**
     * 解压后的文本书目录中可读的文件: 按文件名排序的第一个.txt文件, 没有时为null
     */
    public static String getReadablePath(String folder) {
        File[] files = new File(folder).listFiles();
        // listFiles gives null for a missing folder or a plain file.
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            // The extension check ignores case, so a.TXT counts.
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".txt")) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
