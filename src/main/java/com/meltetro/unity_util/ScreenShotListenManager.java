/*
 * Watches the internal and external image collections with one ContentObserver each, all on a
 * main-looper Handler, so every change runs checkNewest on the main thread. checkNewest reads the
 * newest image and reports its path only if it was added no earlier than the second startListen
 * recorded, its path holds a keyword, and it was not reported before. stopListen unregisters every
 * observer that startListen added.
 */
package com.meltetro.unity_util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Watches the media store for new images and reports those whose path marks them as screenshots,
 * once each.
 */
public class ScreenShotListenManager {
    /**
     * Each entry is matched as a substring of the lowercased path, so an entry must itself be
     * lowercase to ever match.
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
    };
    /**
     * checkNewest relies on this column order: index 0 is the file path and index 1 the added time
     * in seconds.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED
    };

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> reportedPaths = new HashSet<String>();
    private final List<ContentObserver> observers = new ArrayList<ContentObserver>();
    private OnScreenShotListener mListener;
    private long mStartSeconds;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private ScreenShotListenManager(Context context) {
        mContext = context;
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    public void startListen() {
        // DATE_ADDED is in seconds, so the start is cut to seconds: at 5000999 ms it becomes 5000,
        // and an image added at second 5000 still counts.
        mStartSeconds = System.currentTimeMillis() / 1000;
        register(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public void stopListen() {
        for (ContentObserver observer : observers) {
            mContext.getContentResolver().unregisterContentObserver(observer);
        }
        observers.clear();
    }

    private void register(final Uri contentUri) {
        ContentObserver observer = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewest(contentUri);
            }
        };
        observers.add(observer);
        mContext.getContentResolver().registerContentObserver(contentUri, true, observer);
    }

    /** Looks at the newest image of contentUri, added since listening started. */
    private void checkNewest(Uri contentUri) {
        Cursor cursor = mContext.getContentResolver().query(contentUri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            // Only the first row of the descending sort is checked, so when several images land
            // before the observer runs, only the newest is examined.
            if (cursor.moveToFirst() && cursor.getLong(1) >= mStartSeconds) {
                String path = cursor.getString(0);
                // add returns false for a path already in the set, so repeats are skipped; it runs
                // before the null check, so a shot seen while no listener is set is recorded all
                // the same.
                if (isScreenShot(path) && reportedPaths.add(path) && mListener != null) {
                    mListener.onShot(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static boolean isScreenShot(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
