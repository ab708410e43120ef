package com.milerio.atc.event;

import com.milerio.atc.MyApp;
import com.uhf.base.UHFManager;

/**
 * The one thread that takes tags from the reader's buffer. While ifPostMsg is set it polls
 * readTagFromBuffer and hands each tag to the callback given to setBackResult; with no callback the
 * tag is dropped. destoryThread ends it, and the next getInstance makes a new one.
 */
public class GetRFIDThread extends Thread {

    /** Receives each tag as readTagFromBuffer returns it: [0] tid, [1] epc, [2] rssi, ... */
    public interface BackResult {
        void postResult(String[] tagData);
    }

    private static GetRFIDThread instance;

    private volatile boolean ifPostMsg = false;
    private volatile boolean running = true;
    private volatile BackResult backResult;

    public static synchronized GetRFIDThread getInstance() {
        if (instance == null) {
            instance = new GetRFIDThread();
        }
        return instance;
    }

    private GetRFIDThread() {
        super("GetRFIDThread");
        setDaemon(true);
    }

    public void setBackResult(BackResult backResult) {
        this.backResult = backResult;
    }

    public boolean isIfPostMsg() {
        return ifPostMsg;
    }

    public void setIfPostMsg(boolean ifPostMsg) {
        this.ifPostMsg = ifPostMsg;
    }

    public void destoryThread() {
        running = false;
        synchronized (GetRFIDThread.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            UHFManager uhf = ifPostMsg ? MyApp.getMyApp().getUhfMangerImpl() : null;
            String[] tag = uhf != null ? uhf.readTagFromBuffer() : null;
            BackResult callback = backResult;
            if (tag != null) {
                if (callback != null) {
                    callback.postResult(tag);
                }
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
