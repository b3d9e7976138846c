/*
 * A comment on a show, following the same conventions as ShowInfo. Its IMAGES text splits on '|',
 * so "a.jpg|b.jpg" gives two picture paths, and CREATE_TIME is what TimeFormatUtils.formatTime
 * parses.
 */
package com.renvevik.android.entry;

/**
 * 秀一秀的评论
 */
public class ShowComment {
    private int ID;
    private int USER_ID;
    private String USER_NAME;
    private String USER_PHOTO;
    private String COMMENT_CONTENT;// BinaryCodec编码的文字
    private String IMAGES;// 以|分隔的图片路径
    private String CREATE_TIME;// yyyy-MM-dd HH:mm:ss
    private int IS_MYSELF;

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

    public String getCOMMENT_CONTENT() {
        return COMMENT_CONTENT;
    }

    public String getIMAGES() {
        return IMAGES;
    }

    public String getCREATE_TIME() {
        return CREATE_TIME;
    }

    public int getIS_MYSELF() {
        return IS_MYSELF;
    }

    /**
     * The only setter, so IS_MYSELF can be changed locally after parsing.
     */
    public void setIS_MYSELF(int IS_MYSELF) {
        this.IS_MYSELF = IS_MYSELF;
    }
}
