/*
 * Book record that adds book ids, int type flags, a base folder string and a list of DianXPage
 * entries to the fields inherited from ErrorCode, with plain accessors and a toString for logging.
 */
package com.renvevik.android.entry;

import java.util.List;

public class VoiceBookBase extends ErrorCode {
    /**
     * Any of these ints that is never set stays at Java's default of 0.
     */
    private int BOOK_ID, BOOK_RES_TYPE, BOOK_ENCH_TYPE, HORIZONAL, BOOK_MP3_ID;

    private String BOOK_FOLDER_BASE;

    /**
     * Stays null until setPAGES is called, so callers must check it before iterating.
     */
    private List<DianXPage> PAGES;

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public void setBOOK_ID(int bOOK_ID) {
        BOOK_ID = bOOK_ID;
    }

    public int getBOOK_RES_TYPE() {
        return BOOK_RES_TYPE;
    }

    public void setBOOK_RES_TYPE(int bOOK_RES_TYPE) {
        BOOK_RES_TYPE = bOOK_RES_TYPE;
    }

    public int getBOOK_ENCH_TYPE() {
        return BOOK_ENCH_TYPE;
    }

    public void setBOOK_ENCH_TYPE(int bOOK_ENCH_TYPE) {
        BOOK_ENCH_TYPE = bOOK_ENCH_TYPE;
    }

    public int getHORIZONAL() {
        return HORIZONAL;
    }

    public void setHORIZONAL(int hORIZONAL) {
        HORIZONAL = hORIZONAL;
    }

    public int getBOOK_MP3_ID() {
        return BOOK_MP3_ID;
    }

    public void setBOOK_MP3_ID(int bOOK_MP3_ID) {
        BOOK_MP3_ID = bOOK_MP3_ID;
    }

    public String getBOOK_FOLDER_BASE() {
        return BOOK_FOLDER_BASE;
    }

    public void setBOOK_FOLDER_BASE(String bOOK_FOLDER_BASE) {
        BOOK_FOLDER_BASE = bOOK_FOLDER_BASE;
    }

    public List<DianXPage> getPAGES() {
        return PAGES;
    }

    public void setPAGES(List<DianXPage> pAGES) {
        PAGES = pAGES;
    }

    /**
     * Pages print through DianXPage's inherited Object.toString, so each shows as a class name and
     * hash rather than its fields. A null list prints as "null".
     */
    @Override
    public String toString() {
        return "VoiceBookBase{" +
                "BOOK_ID=" + BOOK_ID +
                ", BOOK_RES_TYPE=" + BOOK_RES_TYPE +
                ", BOOK_ENCH_TYPE=" + BOOK_ENCH_TYPE +
                ", HORIZONAL=" + HORIZONAL +
                ", BOOK_MP3_ID=" + BOOK_MP3_ID +
                ", BOOK_FOLDER_BASE='" + BOOK_FOLDER_BASE + '\'' +
                ", PAGES=" + PAGES +
                '}';
    }
}
