package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/** Stand-in: the support DialogFragment under its shortened name; each member hands on to DialogFragment's. */
public class i extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        d();
    }

    public void d() {
        super.onStart();
    }

    public Dialog a() {
        return getDialog();
    }

    public void g(Bundle args) {
        setArguments(args);
    }

    public final Bundle i() {
        return getArguments();
    }

    public final String h() {
        return getTag();
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public final FragmentActivity k() {
        return getActivity();
    }

    public Context j() {
        return getContext();
    }
}
