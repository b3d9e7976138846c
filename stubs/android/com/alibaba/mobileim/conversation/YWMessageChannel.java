// Stand-in for the IM SDK's message factory (com.alibaba.mobileim.conversation.YWMessageChannel),
// which can't be had: makes a custom message from a body.
package com.alibaba.mobileim.conversation;

public class YWMessageChannel {

    public static YWMessage createCustomMessage(YWCustomMessageBody body) {
        return new YWMessage(body);
    }
}
