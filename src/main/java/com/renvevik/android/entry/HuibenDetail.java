package com.renvevik.android.entry;

/**
 * 有声绘本(类型1)的详情: BookDetail的字段, 没有年级/学科/版本和目录
 */
public class HuibenDetail extends BookDetail {
}
