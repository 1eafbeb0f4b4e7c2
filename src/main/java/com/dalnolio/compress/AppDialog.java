package com.dalnolio.compress;

import android.app.DialogFragment;

/**
 * A dialog fragment that holds the listener the showing app hands it.
 */
public class AppDialog<L> extends DialogFragment {

    private L listener;

    public L getListener() {
        return listener;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }
}
