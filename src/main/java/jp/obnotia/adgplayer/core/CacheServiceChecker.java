/*
 * Reports the cache directory usable only when it exists as a directory and can be written; a null
 * directory or a plain file at that path fails.
 */
package jp.obnotia.adgplayer.core;

import android.content.Context;

import java.io.File;

/**
 * 動画を置くアプリのキャッシュディレクトリが使えるかを調べます。
 */
public final class CacheServiceChecker {
    private CacheServiceChecker() {
    }

    public static boolean isAvailable(Context context) {
        File dir = context.getCacheDir();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }
}
