/*
 * Stand-in for the UM module vendor's driver interface cn.com.example.rfid.driver.Driver (not served
 * by any registry): the calls realid.rfidlib.MyLib makes. Failures answer -1000 (or "-1000").
 */
package cn.com.example.rfid.driver;

public interface Driver {
    int initRFID(String path, int baudrate);

    int Close_Com();

    String GetTxPower();

    int SetTxPower(int readPower, int writePower, int save, int antenna);

    int SetRegion(int region);

    String getRegion();

    String GetFreqTable();

    int SetFreqTable(int save, int freqNumber, int[] freqs);

    int readMore(int mode);

    int stopRead();

    String GetBufData();

    int Set_Filter_Data(int bank, int ptr, int cnt, String data, int save);

    int Lock_Tag_Data(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType);

    int unLock_Tag_Data(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType);

    int Write_Data_Tag(String accessPwd, int bank, int offset, int cnt, String wrdata,
                       int mode, int maskoffset, int maskcnt, String maskdata);

    String Read_Data_Tag(String accessPwd, int bank, int offset, int cnt, String maskdata,
                         int mode, int maskoffset, int maskcnt);

    int Kill_Tag(String killPwd, int bank, int offset, int cnt, String mask);

    String readUM7hwOnce();

    String readUM7fwOnce();

    int Down_LoadFw(String filePath, String fileName);

    boolean Read_Tag_Mode_Set(int mode, int startaddr, int wordcnt, int ifSave);

    String Read_Tag_Mode_Get();

    int SetFastIDStatus(int mode);

    String GetGen2Para();

    int SetGen2Para(int save, int[] gen2);

    boolean Inventory_Model_Set(int mode, boolean save);

    int Inventory_Model_Get();

    boolean ScanWaitTime_Set(int invenTime, int waitTime, boolean save);

    String ScanWaitTime_Get();

    float Get_Temp();
}
