/*
 * Decides where a URL opens: nowhere for empty input, inside the web view for web links coming
 * from one, otherwise in an ACTION_VIEW activity.
 */
package jp.obnotia.adgplayer.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.obnotia.adgplayer.core.StringUtils;

public final class UrlHandler {
    private UrlHandler() {
    }

    /**
     * WebView からの http(s) は WebView に任せ (false)、それ以外は ACTION_VIEW で開きます。
     *
     * @return URLを処理した場合にtrue
     */
    public static boolean handleUrl(Context context, String url, boolean inWebView) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        // A URL without a scheme gives null here, which matches neither check and goes to
        // ACTION_VIEW; from the web view a market: link returns true after starting an activity,
        // while an https link returns false.
        String scheme = Uri.parse(url).getScheme();
        if (inWebView && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            AdLogger.error("no activity for " + url, e);
            return false;
        }
    }
}
