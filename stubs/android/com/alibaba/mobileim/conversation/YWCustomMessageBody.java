// Stand-in for the IM SDK's custom message body (com.alibaba.mobileim.conversation), which can't be
// had: a content text (the app's JSON card) and a summary shown in lists.
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

public class YWCustomMessageBody implements Serializable {
    private String content;
    private String summary;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
