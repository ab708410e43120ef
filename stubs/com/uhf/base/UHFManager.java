/*
 * Stand-in for the reader vendor's SDK base class com.uhf.base.UHFManager (not served by any
 * registry). It declares what realid.rfidlib.MyLib overrides and what the app calls; the factory
 * creates the project's own MyLib for the UM module, the only implementation that exists here.
 * The base powerOn/powerOff stand for switching the module's supply, which this host has not got.
 */
package com.uhf.base;

import android.content.Context;

import realid.rfidlib.MyLib;

public abstract class UHFManager {
    public static Context con;
    private static UHFManager umInstance;
    private static UHFModuleType type;

    protected final KeyInfo mKeyInfo = new KeyInfo();
    private final DeviceInfo deviceInfo = new DeviceInfo();

    /** Creates the implementation for the module type once; types without one give null. */
    public static synchronized UHFManager getUHFImplSigleInstance(UHFModuleType moduleType) {
        if (moduleType != UHFModuleType.UM_MODULE) {
            return null;
        }
        if (umInstance == null) {
            umInstance = con != null ? new MyLib(con) : new MyLib();
        }
        type = moduleType;
        return umInstance;
    }

    public static UHFModuleType getType() {
        return type;
    }

    public boolean powerOn() {
        return true;
    }

    public boolean powerOff() {
        return true;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** Routes the trigger key to the UHF reader (true) or back to the barcode scanner (false). */
    public boolean changeConfig(boolean uhfTrigger) {
        return true;
    }

    public abstract boolean powerSet(int power);

    public abstract int powerGet();

    public abstract boolean frequencyModeSet(int freMode);

    public abstract int frequencyModeGet();

    public abstract int frequencyModeGetNotFixedFreq();

    public abstract boolean startInventoryTag();

    public abstract boolean stopInventory();

    public abstract String[] readTagFromBuffer();

    public abstract boolean filterSet(int bank, int ptr, int cnt, String data, int save);

    public abstract boolean lockMen(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType);

    public abstract boolean unlockMen(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType);

    public abstract boolean writeDataToEpc(String accessPwd, int wroffset, int wrlen, String wrdata);

    public abstract boolean writeTag(String accessPwd, int bank, int offset, int cnt, String wrdata,
                                     int mode, int maskoffset, int maskcnt, String maskdata);

    public abstract String readTag(String accessPwd, int bank, int offset, int cnt, String maskdata, int mode, int maskoffset, int maskcnt);

    public abstract boolean killTag(String killPwd, int bank, int offset, int cnt, String mask);

    public abstract String hardwareVerGet();

    public abstract String firmwareVerGet();

    public abstract boolean updateFirmware(String filePath, String fileName);

    public abstract boolean setWriteMode(int set_num);

    public abstract boolean readTagModeSet(int mode, int startaddr, int wordcnt, int ifSave);

    public abstract int readTagModeGet();

    public abstract boolean setFasTidMode(int mode);

    public abstract boolean setTidRepetition(boolean flag);

    public abstract boolean sessionModeSet(int sessionValue);

    public abstract int sessionModeGet();

    public abstract boolean inventoryModelSet(int mode, boolean save);

    public abstract int inventoryModelGet();

    public abstract boolean inventoryWaitTime_Set(int InvenTime, int WaitTime, boolean Save);

    public abstract int[] inventoryWaitTime_Get();

    public abstract int frequenceRange_Set(int save, int freqNumber, int[] freqs, int mode);

    public abstract int[] frequenceRange_Get();

    public abstract String getLibVer();

    public abstract String getModuleTemp();

    public abstract String getUHFModuleType();

    public abstract boolean updateFirmwareRm(String path, String name);

    public abstract boolean filterSetGB(int ptr, String data);

    public abstract boolean lockGBTag(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int option, int ifSave);

    public abstract boolean unlockGBTag(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int option, int ifSave);

    public abstract String readGBTag(String accessPwd, int bank, int offset, int cnt, String mask, int bank1, int ptr1, int len1);

    public abstract boolean writeGBTag(String accessPwd, int bank, int offset, int cnt, String mask, int bank1, int ptr1, int len1, String wrdata);

    public abstract boolean killGBTag(String killPwd, int bank, int offset, int cnt, String mask);

    public abstract int getRFIDProtocolStandard();

    public abstract boolean setRFIDProtocolStandard(int count);

    public abstract boolean slrInventoryModeSet(int mode);

    public abstract int slrInventoryModelGet();

    public abstract boolean setPowerCompensationr(int sec1_start, int sec1_end, int sec1_compensationValue, int sec2_start, int sec2_end, int sec2_compensationValue);

    public abstract int[] getPowerCompensationr();

    public abstract boolean setQuickModeParams(int freq, int min_time, int max_time, int min_freq, int max_freq);

    public abstract int getLossPower(int lose_power);

    public abstract boolean powerTransmitted(int power);

    public abstract boolean setReadWritePower(int ReadPower, int WritePower);

    public abstract int[] getReadWritePower();

    /** The serial port the UHF module is wired to on this handheld. */
    public static class KeyInfo {
        public String getSerialPortName() {
            return "/dev/ttyS4";
        }
    }

    /** What the handheld offers; this one has a trigger key for the reader. */
    public static class DeviceInfo {
        public boolean isIfHaveTrigger() {
            return true;
        }
    }
}
