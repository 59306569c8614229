package android.support.v7.a;

import android.support.v7.app.ActionBar;

/** Stand-in: the AppCompat ActionBar under its shortened name, wrapping the real one. */
public class a_2 {

    private final ActionBar bar;

    a_2(ActionBar bar) {
        this.bar = bar;
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
