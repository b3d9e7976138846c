// Stand-in for the IM SDK's kit (com.alibaba.mobileim.YWIMKit), which can't be had: the signed-in IM
// entry point; the app only checks that there is one.
package com.alibaba.mobileim;

public class YWIMKit {
}
