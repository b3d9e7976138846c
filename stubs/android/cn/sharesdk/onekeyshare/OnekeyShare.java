// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (the share service can't be had): a plain
// dialog with the title, the text and the URL, listing the platforms not hidden; choosing one hands the
// share to the system's send chooser.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
    private final HashMap<String, String> params = new HashMap<>();
    private final List<String> hiddenPlatforms = new ArrayList<>();

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    /**
     * No client single sign-on; there is no platform client here, so it is only carried with the share.
     */
    public void disableSSOWhenAuthorize() {
        // Only stored here as a disableSSO extra; the real OnekeyShare makes authorization go
        // through web login instead of a platform's client app.
        params.put("disableSSO", "true");
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    /**
     * Unlike the real OnekeyShare, which shares through the chosen platform's own service, this
     * stub only opens the system send chooser, with every parameter added as an extra.
     */
    public void show(final Context context) {
        final List<String> shown = new ArrayList<>();
        for (String platform : ShareSDK.getPlatformList()) {
            if (!hiddenPlatforms.contains(platform)) {
                shown.add(platform);
            }
        }
        TextView message = new TextView(context);
        message.setPadding(40, 20, 40, 0);
        message.setText(params.get("text") + "\n" + params.get("url"));
        new AlertDialog.Builder(context).setTitle(params.get("title")).setView(message)
                .setItems(shown.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, params.get("title"))
                                .putExtra(Intent.EXTRA_TEXT, params.get("text") + " " + params.get("url"))
                                .putExtra("platform", shown.get(which));
                        for (String key : params.keySet()) {
                            send.putExtra(key, params.get(key));
                        }
                        context.startActivity(Intent.createChooser(send, shown.get(which)));
                    }
                }).show();
    }
}
