/*
 * Tells whether an asset exists by trying to open it. The stream closes at once, and any failure
 * to open reads as absent.
 */
package com.jalnoren.utils;

import android.content.Context;

import java.io.InputStream;

public class AssetsUtil {

    public static boolean checkFileExist(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
