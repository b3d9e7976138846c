/*
 * Extracts every entry of a zip under a target folder and keeps the entries' relative paths;
 * directory entries become folders, and file entries are written over any file of the same name.
 */
package com.renvevik.android.utils;

import org.xutils.common.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压zip文件
 */
public class ZipUtils {

    /**
     * 把zip中的所有文件解压到目录folder中
     */
    public static void unzip(File zip, String folder) throws IOException {
        File dest = new File(folder);
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is resolved against dest, so an entry a/b.png lands in
                // folder/a/b.png.
                File file = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created first because a file entry can come before its folder's
                // entry, or with no folder entry at all.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    IOUtil.copy(zipFile.getInputStream(entry), out);
                } finally {
                    // Each output stream is closed per entry, and the zip is closed even when a
                    // copy throws; an IOException then leaves the folder partly filled.
                    IOUtil.closeQuietly(out);
                }
            }
        } finally {
            zipFile.close();
        }
    }
}
