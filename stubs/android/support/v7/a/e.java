package android.support.v7.a;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/** Stand-in: the AppCompat AlertDialog under its shortened name; a_2 is its Builder. */
public class e extends AlertDialog {

    protected e(Context context, int theme) {
        super(context, theme);
    }

    public Button a(int whichButton) {
        return getButton(whichButton);
    }

    public void b(int iconId) {
        setIcon(iconId);
    }

    public static class a_2 {

        private final Context context;
        private final int theme;
        private CharSequence title;
        private Drawable icon;
        private View view;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;

        public a_2(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        public a_2 a(int titleId) {
            return a(context.getText(titleId));
        }

        public a_2 a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a_2 a(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        public a_2 b(View view) {
            this.view = view;
            return this;
        }

        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public e b() {
            e dialog = new e(context, theme);
            dialog.setTitle(title);
            dialog.setIcon(icon);
            if (view != null) {
                // As a custom title: in AppCompat 23.2 a custom view's own topPanel/contentPanel ids
                // take the place of the dialog's panels, which then lack their title and scroll views.
                dialog.setCustomTitle(view);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
