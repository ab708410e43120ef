package com.milerio.atc.event;

import android.view.KeyEvent;

/**
 * Key presses that StockActivity forwards to its fragment.
 */
public interface OnKeyDownListener {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
