package android.support.v7.a;

import android.support.v7.app.ActionBar;

/** Stand-in: the AppCompat ActionBar type under its other shortened name (only a field's type). */
public abstract class b extends ActionBar {
}
