package com.renvevik.android.entry;

/**
 * 名著阅读(类型5)的详情: BookDetail的字段, 没有年级/学科/版本和目录
 */
public class TextBookDetail extends BookDetail {
}
