package com.milerio.atc;

import android.app.Application;

import com.tencent.mmkv.MMKV;
import com.uhf.base.UHFManager;

/**
 * The application: holds the reader in use and the reader settings the screens share.
 */
public class MyApp extends Application {
    private static MyApp myApp;

    /** Set once the user picked a power preset; StockActivity then applies setPower. */
    public static boolean powerChange = false;
    public static int powerSize = 10;
    /** Use the saved SLR inventory and frequency modes instead of the defaults. */
    public static boolean saveSet = false;
    /** Data the reader returns per tag (0: EPC); StockActivity restores it after a power cycle. */
    public static int currentInvtDataType = 0;
    public static boolean ifSupportR2000Fun = false;
    public static boolean ifUM510 = false;
    public static boolean if5100Module = false;
    public static boolean if7100Module = false;
    public static boolean ifRMModule = false;

    private UHFManager uhfMangerImpl;

    public static MyApp getMyApp() {
        return myApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = this;
        MMKV.initialize(this);
        UHFManager.con = this;
    }

    public UHFManager getUhfMangerImpl() {
        return uhfMangerImpl;
    }

    public void setUhfMangerImpl(UHFManager uhfMangerImpl) {
        this.uhfMangerImpl = uhfMangerImpl;
    }
}
