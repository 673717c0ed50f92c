/*
 * A dialog whose only content is a progress bar and which cannot be cancelled; Builder just wraps
 * the constructor for an activity.
 */
package com.jalnoren.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog with a progress view, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        // The back key and outside taps cannot dismiss it, so whatever shows it must also dismiss
        // it.
        setCancelable(false);
    }

    public static class Builder {

        public LoadingDialog create(Activity activity) {
            return new LoadingDialog(activity);
        }
    }
}
