package com.milerio.atc.event;

import android.view.KeyEvent;

/**
 * Key releases that StockActivity forwards to its fragment.
 */
public interface OnKeyListener {
    boolean onKeyUp(int keyCode, KeyEvent event);
}
