/*
 * Base of every response class here: subclasses add their payload and inherit errorCode and
 * errorInfo, which callers check before reading that payload.
 */
package com.renvevik.android.entry;

/**
 * Error fields every server response carries: errorCode 0 is success.
 */
public class ErrorCode {
    private int errorCode;
    private String errorInfo;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
