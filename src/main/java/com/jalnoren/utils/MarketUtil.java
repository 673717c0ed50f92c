/*
 * Builds a view intent for a store page from an OpenAppBean and starts it from the application
 * context.
 */
package com.jalnoren.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.bean.OpenAppBean;

public class MarketUtil {

    /**
     * Opens the app's Google Play page, with the place it was opened from as the UTM source.
     */
    public static void openRecommendApp(OpenAppBean bean) {
        // A non-empty URL on the bean wins over the details page built from the app key.
        String url = TextUtils.isEmpty(bean.getUrl())
                ? "https://play.google.com/store/apps/details?id=" + bean.getAppKey() : bean.getUrl();
        // The Uri builder encodes the parameter value, so "utm_source=x" arrives as a single
        // encoded referrer value.
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("referrer", "utm_source=" + bean.getGoogleUTM()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because no activity starts this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.get().startActivity(intent);
    }
}
