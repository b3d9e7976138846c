/*
 * A show as listed in RequestShowBase or held in ShowBase. USER_PHOTO and IMAGES are joined to
 * that response's userphotoBase and imageBase. IMAGES splits on '|', so "a.jpg|b.jpg" gives two
 * pictures. CREATE_TIME matches the pattern TimeFormatUtils.formatTime parses. There are no
 * setters, so every field keeps its parsed value.
 */
package com.renvevik.android.entry;

/**
 * 秀一秀
 */
public class ShowInfo {
    private int ID;
    private int USER_ID;
    private String USER_NAME;
    private String USER_PHOTO;
    private String SHOW_CONTENT;// BinaryCodec编码的文字
    private String SHOW_TYPE_NAME;
    private int FAV_COUNT;
    private int COMMENT_COUNT;
    private String CREATE_TIME;// yyyy-MM-dd HH:mm:ss
    private String IMAGES;// 以|分隔的图片路径
    private int IS_MYSELF;
    private int CAN_FAV;

    public int getID() {
        return ID;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public String getUSER_NAME() {
        return USER_NAME;
    }

    public String getUSER_PHOTO() {
        return USER_PHOTO;
    }

    public String getSHOW_CONTENT() {
        return SHOW_CONTENT;
    }

    public String getSHOW_TYPE_NAME() {
        return SHOW_TYPE_NAME;
    }

    public int getFAV_COUNT() {
        return FAV_COUNT;
    }

    public int getCOMMENT_COUNT() {
        return COMMENT_COUNT;
    }

    public String getCREATE_TIME() {
        return CREATE_TIME;
    }

    public String getIMAGES() {
        return IMAGES;
    }

    public int getIS_MYSELF() {
        return IS_MYSELF;
    }

    public int getCAN_FAV() {
        return CAN_FAV;
    }
}
