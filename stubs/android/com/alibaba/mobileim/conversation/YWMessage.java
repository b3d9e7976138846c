// Stand-in for the IM SDK's message (com.alibaba.mobileim.conversation.YWMessage), which can't be had:
// a message carrying its body, passed between screens as a Serializable extra.
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

public class YWMessage implements Serializable {
    private final YWCustomMessageBody messageBody;

    YWMessage(YWCustomMessageBody messageBody) {
        this.messageBody = messageBody;
    }

    public YWCustomMessageBody getMessageBody() {
        return messageBody;
    }
}
