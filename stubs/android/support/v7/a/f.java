package android.support.v7.a;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/** Stand-in: AppCompatActivity under its shortened name; each member hands on to AppCompatActivity's. */
public class f extends AppCompatActivity {

    public void a(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public a_2 g() {
        ActionBar bar = getSupportActionBar();
        return bar == null ? null : new a_2(bar);
    }

    public FragmentManager f() {
        return getSupportFragmentManager();
    }
}
