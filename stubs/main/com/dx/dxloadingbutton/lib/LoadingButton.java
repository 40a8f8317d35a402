/*
 * Stand-in for the DxLoadingButton library's LoadingButton, which no package registry here
 * serves: a plain Button with the members the app calls. It keeps its state and shows each in
 * its own colour (idle blue, loading grey, successful green, failed red), with white text.
 */
package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class LoadingButton extends Button {
    private static final int IDLE = Color.rgb(21, 101, 192);
    private static final int LOADING = Color.rgb(97, 97, 97);
    private static final int SUCCESSFUL = Color.rgb(46, 125, 50);
    private static final int FAILED = Color.rgb(198, 40, 40);

    private int mState;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        show(IDLE);
    }

    private void show(int state) {
        mState = state;
        setBackgroundColor(state);
    }

    public void startLoading() {
        show(LOADING);
    }

    public void loadingSuccessful() {
        show(SUCCESSFUL);
    }

    public void loadingFailed() {
        show(FAILED);
    }

    public void cancelLoading() {
        show(IDLE);
    }

    public void reset() {
        show(IDLE);
    }
}
