/*
 * A single static step that turns a raw server response into JSON text before parsing.
 */
package com.renvevik.android.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 服务器返回的内容是JSON文本的Base64编码(UTF-8), 这里还原为JSON文本
 */
public class ResponseDecoder {
    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static String decode(String result) {
        // trim drops surrounding whitespace, such as a trailing newline, which the basic decoder
        // would reject.
        return new String(Base64.getDecoder().decode(result.trim()), StandardCharsets.UTF_8);
    }
}
