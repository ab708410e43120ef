package com.milerio.atc.event;

import androidx.fragment.app.Fragment;

/**
 * A fragment that StockActivity asks to redraw once the reader module is known.
 */
public abstract class BaseFragment extends Fragment {
    public abstract void refreshUI();
}
