/*
 * Builds paths on external storage for the app's hidden directory and reports free space through
 * StatFs. The directory paths end in the separator, so file names can be appended to them
 * directly.
 */
package com.renvevik.android.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储路径管理
 * 
 */
public class StoragePaths {
	/*
	 * 应用文件目录名
	 */
	public static String appDirName = ".eduapp";

	/*
	 * 是否插入SD卡
	 */
	public static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/*
	 * 获得应用程序根目录
	 */
	public static String getAppDirectory() {
		if (isSdCardMounted()) {
			// Returns null when external storage is not mounted, so callers must check the result
			// before using it.
			return getExternalRootPath() + appDirName + File.separator;
		}
		return null;
	}

	public static String getIconDirectory() {
		return getAppDirectory() + "icon" + File.separator;
	}

	/*
	 * 获得SD卡根目录
	 */
	public static String getExternalRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator;
	}

	/*
	 * 获得SD卡剩余空间
	 */
	public static long getAvailableSdSpace() {
		if (isSdCardMounted()) {
			StatFs sf = new StatFs(getExternalRootPath());
			// Four blocks are held back from the count. For example, 1000 free blocks of 4096
			// bytes give 996 × 4096 = 4079616 bytes.
			long usableBlocks = sf.getAvailableBlocks() - 4;
			return sf.getBlockSize() * usableBlocks;
		}
		return 0;
	}

	/*
	 * 获得文件路径可用空间
	 */
	public static long getAvailableSpace(String path) {
		String rootPath = "";
		// A path under the external root is measured there; any other path is measured on the data
		// partition.
		if (path.startsWith(getExternalRootPath())) {
			rootPath = getExternalRootPath();
		} else {
			rootPath = Environment.getDataDirectory().getAbsolutePath();
		}
		StatFs sf = new StatFs(rootPath);
		long usableBlocks = sf.getAvailableBlocks() - 4;
		return sf.getBlockSize() * usableBlocks;
	}

	public static String getSystemRootPath() {
		return Environment.getRootDirectory().getAbsolutePath();
	}

}
