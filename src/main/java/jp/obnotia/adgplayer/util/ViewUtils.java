/*
 * View helpers for the player: setting backgrounds, loading an image into an ImageView, detaching
 * a view and tearing down a view tree.
 */
package jp.obnotia.adgplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.obnotia.adgplayer.view.WebBrowserView;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    // URL またはファイルパスの画像を設定します。読めない場合は例外を投げます。
    public static void loadImage(Context context, ImageView imageView, String url) throws IOException {
        // A string containing "://" is opened as a URL stream, anything else as a local file path.
        InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode, which becomes an IOException
            // here; the finally block closes the stream on both paths.
            if (bitmap == null) {
                throw new IOException("not an image: " + url);
            }
            imageView.setImageBitmap(bitmap);
        } finally {
            in.close();
        }
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        // A view with no parent, or with a parent that is not a ViewGroup, is left as is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    // View ツリーを空にします。途中の WebBrowserView は破棄します。
    public static void releaseViews(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // A WebBrowserView is destroyed rather than searched, so its own children are not
            // visited; other groups are emptied depth first before this one.
            if (child instanceof WebBrowserView) {
                ((WebBrowserView) child).destroy();
            } else if (child instanceof ViewGroup) {
                releaseViews((ViewGroup) child);
            }
        }
        group.removeAllViews();
    }
}
