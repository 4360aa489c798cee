/*
 * Builds a title-less dialog from one layout resource: Builder collects the cancelable flag, the
 * full-width choice and the layout, and create() applies them to a new dialog in a fixed order, so
 * callers can fetch views with getView before show().
 */
package com.evvolin.kiosoft2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog of one layout, built by Builder; its views can be reached before it is shown.
 */
public class AlertDialog extends Dialog {

    private AlertDialog(Context context) {
        super(context);
    }

    public View getView(int viewId) {
        // Returns null when the layout has no view with this id.
        return findViewById(viewId);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private boolean fullWidth;
        private int layoutResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** As wide as the screen. */
        public Builder fullWidth() {
            this.fullWidth = true;
            return this;
        }

        public Builder setContentView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            // Must run before setContentView, because Android rejects a window feature request
            // once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layoutResId);
            dialog.setCancelable(cancelable);
            if (fullWidth) {
                // The width fills the screen while the height still wraps the layout's content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
