package realid.rfidlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.example.rfid.driver.Driver;
import cn.com.example.rfid.driver.RfidDriver;

import com.uhf.base.UHFManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts UHFManager to RfidDriver. Each driver call has its own success code, and string replies
 * of "-1000" or "-1020" are treated as failure.
 */
public class MyLib extends UHFManager {

    public final  int RESERVED = 0x00;
    public final  int EPC =0x01;
    public final  int TID = 0x02;
    public final  int USR = 0x03;

    private Driver driver;
    /**
     * Key presence marks a TID already returned; the value is always 1.
     */
    private Map<String, Integer> dataMap;   //数据缓存区
    /**
     * First-seen time per EPC for tags read without a TID; tidTimeMap does the same per TID. All
     * three maps are cleared on powerOn and powerOff.
     */
    private Map<String, String> epcTimeMap; //时间
    private Map<String, String> tidTimeMap; //时间
    private boolean ifRemoveDuplicates;     //是否去重标记
    private String ifFasTidMode;            //标签格式
    private boolean ifSFXBGCustomization;   //是否个性化标记

    public MyLib() {
        this.driver = new RfidDriver();
        dataMap = new HashMap<>();
        epcTimeMap = new HashMap<>();
        tidTimeMap = new HashMap<>();
        ifRemoveDuplicates = false;
        ifFasTidMode = "0";
        ifSFXBGCustomization = false;
    }

    public MyLib(Context con) {
        this.driver = new RfidDriver();
        dataMap = new HashMap<>();
        epcTimeMap = new HashMap<>();
        tidTimeMap = new HashMap<>();
        ifRemoveDuplicates = false;
        ifFasTidMode = "0";
        ifSFXBGCustomization = false;
        // The static field gets the application context, so a short-lived Activity passed in is
        // not kept alive by it. The no-argument constructor leaves the field as it is.
        UHFManager.con = con.getApplicationContext();
    }

    /**
     * 名称：private boolean openSerialPort(String path, int baudrate)
     * 功能：打开串口
     * 入参：path -- 要打开的端口号
     * 入参：baudrate -- 要设置的波特率
     * 返回：true -- 打开串口成功; false -- 打开串口失败
     */
    private boolean openSerialPort(String path, int baudrate) {
        int Status = driver.initRFID(path, baudrate);
        // Status 1000 is success here, while other calls use 0 or 1.
        return 1000 == Status;
    }

    /**
     * 名称：private boolean free()
     * 功能：关闭串口
     * 入参：无
     * 出参：true -- 关闭串口成功; false -- 关闭串口失败
     */
    private boolean free() {
        return driver.Close_Com() == 0;
    }

    /**
     * 名称：public boolean powerOn()
     * 功能：上电
     * 入参：无
     * 出参：true -- 上电成功; false -- 上电失败
     */
    @Override
    public boolean powerOn() {
        // super.powerOn() runs before the port opens, and both run whatever the other returns.
        // Caches and modes are reset even if either fails.
        boolean flag = super.powerOn();
        boolean ifInit = this.openSerialPort(mKeyInfo.getSerialPortName(), 115200);
        dataMap.clear();
        epcTimeMap.clear();
        tidTimeMap.clear();
        // Only the local label and the dedup flag are reset. No call tells the module to change
        // its FastID status, and the customization flag keeps its value.
        ifFasTidMode = "0";
        ifRemoveDuplicates = false;
        Log.e("UHFSDK", "init = " +ifInit+ " flag = " +flag+ " portName = "+ mKeyInfo.getSerialPortName());
        return flag && ifInit;
    }

    /**
     * 名称：public boolean powerOff()
     * 功能：下电
     * 入参：无
     * 出参：true -- 下电成功; false -- 下电失败
     */
    @Override
    public boolean powerOff() {
        dataMap.clear();
        epcTimeMap.clear();
        tidTimeMap.clear();
        // Both run whatever the other returns, so the port is closed even if super.powerOff() fails.
        return super.powerOff() & this.free();
    }

    /**
     * 名称：public int powerGet()
     * 功能：获取发射功率
     * 入参：无
     * 返回：发射功率；-1 -- 获取失败
     */
    @Override
    public int powerGet() {
        String temp = driver.GetTxPower();
        if (null == temp || TextUtils.isEmpty(temp)) {
            Log.e("UHFSDK", "powerGet: null");
            return -1;
        }else if ("-1000".equals(temp) || "-1020".equals(temp)) {
            Log.e("UHFSDK", "powerGet: " + temp);
            return -1;
        } else {
            // Returns the number between the first ':' and the next ','. With "…:30,25}" this is
            // 30, the first of the two powers getReadWritePower reads.
            return Integer.valueOf(temp.split(":")[1].split(",")[0]);
        }
    }

    /**
     * 名称：public boolean powerSet(int power)
     * 功能：设置发射功率
     * 入参：power -- 功率
     * 出参：true -- 设置成功；false -- 设置失败
     */
    @Override
    public boolean powerSet(int power) {
        // Read and write power get the same value. Driver setters here succeed on 1, unlike lock,
        // write and kill, which succeed on 0.
        return driver.SetTxPower(power, power, 1, 1) == 1;
    }

    /**
     * 名称：public boolean frequencyModeSet(int freMode)
     * 功能：设置信道号
     * 入参：freMode -- 信道号
     * 出参：true -- 设置成功;false -- 设置失败
     */
    @Override
    public boolean frequencyModeSet(int freMode) {
        // Maps index 0-5 to region codes. Any other value passes through to SetRegion unchanged.
        switch (freMode) {
            case 0:
                freMode = 1;
                break;
            case 1:
                freMode = 2;
                break;
            case 2:
                freMode = 4;
                break;
            case 3:
                freMode = 8;
                break;
            case 4:
                freMode = 0x16;
                break;
            case 5:
                freMode = 0xff;
                break;
        }
        int Status = driver.SetRegion(freMode);
        return Status == 1;
    }

    /**
     * 名称：public int frequencyModeGet()
     * 功能：获取信道号
     * 入参：无
     * 出参：信道号
     */
    @Override
    public int frequencyModeGet() {
        int freq = -1;
        String temp = driver.GetFreqTable();
        // Reads the integer after the first "}" of the frequency table reply. A value of 3 is
        // reported as 4, and any other value defers to the region code.
        int index = temp.indexOf("}");
        String tmp = temp.substring(index + 1);
        freq = Integer.valueOf(tmp);
        if (freq == 3){
            freq++;
        }else {
            freq = this.frequencyModeGetNotFixedFreq();
        }
        return freq;
    }

    /*
     * 名称：public int frequencyModeGetNotFixedFreq()
     * 功能：获取信道号
     * 入参：无
     * 出参：信道号；-1 -- 获取失败或无对应信道号
     */
    @Override
    public int frequencyModeGetNotFixedFreq() {
        String value = driver.getRegion();
        if ("-1000".equals(value) || "-1020".equals(value)) {
            return -1;
        } else if (value.length() < 4) {
            return -1;
        } else {
            // Hex characters 2-3 hold the region code. This inverts frequencyModeSet, except that
            // 0x16 (set by index 4) and 0x32 both give -1. Example: "0008" gives 8, returned as 3.
            int i = Integer.parseInt(value.substring(2, 4), 16);
            switch (i){
                case 0x01:
                    return 0;
                case 0x02:
                    return 1;
                case 0x04:
                    return 2;
                case 0x08:
                    return 3;
                case 0x32:
                case 0x16:
                    return -1;
                case 0xff:
                    return 5;
                default:
                    return -1;
            }
        }
    }

    /**
     * 名称：public boolean startInventoryTag
     * 功能：连续标签询查
     * 入参：无
     * 出参：true -- 成功；false -- 失败
     */
    @Override
    public boolean startInventoryTag() {
        // readMore succeeds with 1020, unlike initRFID (1000) and the setters (1).
        int Status = driver.readMore(0);
        return 1020 == Status;
    }


    /**
     * 名称：public boolean stopInventory
     * 功能：停止连续标签询查
     * 入参：无
     * 出参：固定为true
     */
    @Override
    public boolean stopInventory() {
        // The driver result is ignored.
        driver.stopRead();
        return true;
    }

    /**
     * 名称：public String[] readTagFromBuffer()
     * 功能：从缓冲区获取标签信息
     * 入参：无
     * 返回：[0] tid, [1] epc, [2] rssi, [3] 首次读到时间, [4] 标签格式；无数据时为null
     */
    @Override
    public String[] readTagFromBuffer() {
        String buf = driver.GetBufData();

        if (TextUtils.isEmpty(buf) || buf.equals("-1000")) {
            return null;
        } else if (buf.startsWith("Temp:")) {
            return null;
        } else {
            String[] tmp = new String[5];
            // The first four characters are a header. The rest is EPC, then TID, then 4 RSSI
            // characters, then 2 trailing characters that are not returned.
            String text = buf.substring(4);
            // The first two hex characters are a bit count. Dividing by 8 and multiplying by 4
            // (integer division) turns it into EPC hex characters. Example: "30" is 48, and 48 / 8
            // * 4 = 24 characters.
            int epclen = Integer.parseInt(buf.substring(0, 2), 16) / 8 * 4;
            // The EPC must fit before the 6-character tail, so a frame too short for its stated
            // EPC yields null rather than a partial tag. A frame that fits exactly gives an empty
            // TID.
            if (epclen > text.length() - 6) {
                return null;
            }
            tmp[0] = text.substring(epclen, text.length() - 6);
            tmp[1] = text.substring(0, epclen);

            Log.e("UHFSDK", "buf.len = "+buf.length() + " epc = " +tmp[1] + "text =" +text);
            // Example: 54 characters of text with a 24-character EPC put the TID at 24..47 and
            // RSSI at 48..51, and drop 52..53.
            tmp[2] = text.substring(text.length() - 6, text.length() - 2);

            // Fields 3 and 4 stay null unless this flag or TID dedup is set. The first-seen time
            // and the TID dedup below apply only then.
            if (this.ifSFXBGCustomization || this.ifRemoveDuplicates) {
                // Tags without a TID are timed by EPC and the others by TID. The same EPC read
                // with and without a TID gets two separate entries.
                if (TextUtils.isEmpty(tmp[0])) {
                    String time = epcTimeMap.get(tmp[1]);
                    if (time == null) {
                        Date dt = new Date();
                        // The time uses the device's local time as 14 digits. A cached time is
                        // kept until powerOn or powerOff clears the maps.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        time = sdf.format(dt);
                        epcTimeMap.put(tmp[1], time);
                        tmp[3] = time;
                    } else {
                        tmp[3] = time;
                    }
                } else {
                    String time = tidTimeMap.get(tmp[0]);
                    if (time == null) {
                        Date dt = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        time = sdf.format(dt);
                        tidTimeMap.put(tmp[0], time);
                        tmp[3] = time;
                    } else {
                        tmp[3] = time;
                    }
                }
                tmp[4] = this.ifFasTidMode;

                // Dedup keys on TID only, so tags with an empty TID are always returned. The first
                // sighting returns data, and later ones return null until the map is cleared.
                if (this.ifRemoveDuplicates) {
                    if(!TextUtils.isEmpty(tmp[0])){
                        Integer number = dataMap.get(tmp[0]);
                        if (number!=null){
                            return null;
                        }else{
                            dataMap.put(tmp[0],1);
                        }
                    }
                }
            }
            return tmp;
        }
    }

    /**
     * 名称：public boolean filterSet(int bank, int ptr, int cnt, String data, int save)
     * 功能：设置过滤参数
     * 入参：bank, ptr, cnt, data -- 过滤区域及数据；save -- 是否保存
     * 出参：- true -- 设置成功；false -- 设置失败
     */
    @Override
    public boolean filterSet(int bank, int ptr, int cnt, String data, int save) {
        int Status = driver.Set_Filter_Data(bank, ptr, cnt, data, save);
        return 1 == Status;
    }


    /**
     * 名称：public boolean lockMen(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType)
     * 功能：锁标签
     * 出参：- true -- 锁标签成功；false -- 锁标签失败
     */
    @Override
    public boolean lockMen(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType) {
        return driver.Lock_Tag_Data(accessPwd, selCode, ptr, cnt, mask, bank, lockType)== 0;
    }


    /**
     * 名称：unlockMen(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType)
     * 功能：解锁 标签
     * 出参：true -- 解锁成功；false -- 解锁失败
     */
    @Override
    public boolean unlockMen(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType) {
        return driver.unLock_Tag_Data(accessPwd, selCode, ptr, cnt, mask, bank, lockType)== 0;
    }


    /**
     *
     * 功能：写标签
     * 入参：参照驱动包的函数
     */
    @Override
    public boolean writeDataToEpc(String accessPwd, int wroffset, int wrlen, String wrdata){
        // The leading bank, offset, count and data are fixed at 0, 0, 0 and empty, with mode 1.
        // The caller's offset, length and data fill the last three driver arguments.
        return driver.Write_Data_Tag(accessPwd
                ,0, 0, 0, "", 1, wroffset, wrlen, wrdata)== 0;
    }

    /**
     * 名称：public boolean writeTag(String accessPwd, int bank, int offset, int cnt, String wrdata, int mode, int maskoffset, int maskcnt, String maskdata)
     * 功能：标签写数据
     * 出参：- true -- 标签写数据成功；false -- 标签写数据失败
     */
    @Override
    public boolean writeTag(String accessPwd, int bank, int offset, int cnt, String wrdata,
                            int mode, int maskoffset, int maskcnt, String maskdata) {
        return driver.Write_Data_Tag(accessPwd, bank, offset, cnt, wrdata,
                mode, maskoffset, maskcnt, maskdata) == 0;
    }

    /**
     * 名称：public String readTag(String accessPwd, int bank, int offset, int cnt, String maskdata, int mode, int maskoffset, int maskcnt)
     * 功能：标签读数据
     * 出参：- 返回驱动读到的数据
     */
    @Override
    public String readTag(String accessPwd, int bank, int offset, int cnt, String maskdata, int mode, int maskoffset, int maskcnt) {
        return driver.Read_Data_Tag(accessPwd, bank, offset, cnt, maskdata, mode, maskoffset, maskcnt);
    }

    /**
     * 名称：public boolean killTag(String killPwd, int bank, int offset, int cnt, String mask)
     * 功能：标签kill
     * 出参：-true -- 标签kill成功；false -- 标签kill失败
     */
    @Override
    public boolean killTag(String killPwd, int bank, int offset, int cnt, String mask) {
        return driver.Kill_Tag(killPwd, bank, offset, cnt, mask) == 0;
    }

    /**
     * 名称：public String hardwareVerGet()
     * 功能：获取硬件版本
     * 入参：-
     * 出参：-返回硬件版本
     */
    @Override
    public String hardwareVerGet() {
        String baseStr = driver.readUM7hwOnce();
        if ("-1000".equals(baseStr) || "-1020".equals(baseStr)) {
            // Failure gives an empty string, not null.
            return "";
        } else {
            return getDesignatedDecimalData(baseStr);
        }
    }

    /**
     * 名称：public String firmwareVerGet()
     * 功能：获取固件版本
     * 入参：-
     * 出参：-返回固件版本
     */
    @Override
    public String firmwareVerGet() {
        String baseStr = driver.readUM7fwOnce();
        if ("-1000".equals(baseStr) || "-1020".equals(baseStr)) {
            return "";
        } else {
            return getDesignatedDecimalData(baseStr);
        }
    }

    // 把前三个十六进制字节转成 "a.b.c" 形式的十进制版本号
    private String getDesignatedDecimalData(String hexString) {
        StringBuilder version = new StringBuilder();
        int n = 0;
        for (int i = 0; i < 3; i++) {
            // Needs at least six hex characters. Example: "0A1400" gives "10.20.0".
            int vals = Integer.parseInt(hexString.substring(n, n+2), 16);
            String val = i < 2 ? vals + "." : vals + "";
            version.append(val);
            n+=2;
        }
        return version.toString();
    }

    /**
     *  名称：public boolean updateFirmware(String filePath, String fileName)
     *  功能：固件烧写
     *  入参：固件路径及文件名
     *  出参：true -- 烧写成功；false -- 烧写失败
     */
    @Override
    public boolean updateFirmware(String filePath, String fileName) {
        return driver.Down_LoadFw(filePath, fileName) == 1;
    }

    /**
     * 名称：public boolean setWriteMode(int set_num)
     * 出参：无此功能固定为false
     */
    @Override
    public boolean setWriteMode(int set_num) {
        return false;
    }

    /**
     * 名称：public boolean readTagModeSet(int mode, int startaddr, int wordcnt, int ifSave)
     * 功能：RF功能配置(读)
     * 出参：true -- 设置成功;false -- 设置失败
     */
    @Override
    public boolean readTagModeSet(int mode, int startaddr, int wordcnt, int ifSave) {
        return driver.Read_Tag_Mode_Set( mode, startaddr, wordcnt, ifSave);
    }

    /**
     * 名称：public int readTagModeGet()
     * 功能：获取RF功能配置(读)
     */
    @Override
    public int readTagModeGet() {
        return Integer.valueOf(driver.Read_Tag_Mode_Get());
    }

    /**
     * 名称：public boolean setFasTidMode(int mode)
     * 功能：设置标签格式
     * 出参：true -- 设置成功;false -- 设置失败
     */
    @Override
    public boolean setFasTidMode(int mode) {
        // The label is stored before the driver call, so it changes even when the driver returns
        // something other than 1. readTagFromBuffer reports it in field 4.
        ifFasTidMode = String.valueOf(mode);
        return driver.SetFastIDStatus(mode) == 1;
    }

    /**
     * 名称：public boolean setTidRepetition(boolean flag)
     * 功能：批量盘存是否开启TID去重
     * 入参：boolean true -- 开启去重；false -- 关闭去重
     * 出参：true -- 可以设置成功
     */
    @Override
    public boolean setTidRepetition(boolean flag) {
        // Does not clear TIDs already seen, so re-enabling keeps filtering tags seen earlier in
        // this power cycle.
        ifRemoveDuplicates = flag;
        return true;
    }

    /**
     * 名称：public boolean sessionModeSet()
     * 功能：设置session
     * 入参：session 0-3
     * 出参：true -- 设置成功;false -- 设置失败
     */
    @Override
    public boolean sessionModeSet(int sessionValue) {
        if(sessionValue < 0 || sessionValue > 3){
            return false;
        }

        // Only the first eight bytes are parsed, so the last two entries stay 0 when sent to the
        // driver.
        int [] gen2 = new int[10];
        String val=driver.GetGen2Para();
        if(val.equals("-1000") || val.equals("-1020")){
            return false;
        }
        else {
            for (int i = 0; i < 8; i++) {
                gen2[i] = Integer.parseInt(val.substring(i * 2, (i + 1) * 2), 16);
            }
            // session 位于第4字节的bit4-bit5
            gen2[3] &= 0xcf;
            // Example: byte 3 = 0x3A, session 2: 0x3A & 0xcf = 0x0A, plus 2 << 4 gives 0x2A.
            // Clearing first keeps the addition from carrying into other bits.
            gen2[3] += sessionValue<<4;

            int Status = driver.SetGen2Para(1,gen2);
            // Only 0 and -1000 count as failure. Every other status, including -1020, is success.
            if (-1000 == Status || Status == 0) {
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * 名称：public int sessionModeGet()
     * 功能：获取session
     * 入参：无
     * 出参：session 0-3；-1 -- 获取失败
     */
    @Override
    public int sessionModeGet() {
        String val = driver.GetGen2Para();
        if (val.equals("-1000") || val.equals("-1020")) {
            return -1;
        } else {
            // Hex character 6 is the high nibble of byte 3, so & 0x03 yields its bits 4-5, the
            // field sessionModeSet writes. Example: byte 3 "2A" gives 2.
            int tmp = Integer.parseInt(val.substring(6, 7), 16);
            return (tmp & 0x03);
        }
    }

    /**
     * 名称：public boolean inventoryModelSet(int mode,boolean save)
     * 功能：模式设置
     * 入参：mode -- 模式;boolean save 是否掉电保存
     * 出参：true -- 设置成功;false -- 设置失败
     */
    @Override
    public boolean inventoryModelSet(int mode, boolean save) {
        return driver.Inventory_Model_Set(mode, save);
    }

    /**
     * 名称：public int inventoryModelGet
     * 功能：模式获取
     * 入参：无
     * 出参：mode；-1 -- 获取失败
     */
    @Override
    public int inventoryModelGet() {
        int val=driver.Inventory_Model_Get();
        // Any value other than the two failure codes is passed through as the mode.
        if (val == -1000 || val == -1020) {
            return -1;
        } else {
            return val;
        }
    }

    public boolean write1KData(String accessPwd, int bank, int wroffset, int wrlen, String wrdata, int type, int caddr, int clen, String condata){
        return driver.Write_Data_Tag(accessPwd
                , bank, wroffset, wrlen, wrdata, type, caddr, clen, condata) == 0;
    }

    /**
     * 名称：inventoryWaitTime_Set()
     * 功能：盘存的单次时间设置和间隔时间设置
     */
    @Override
    public boolean inventoryWaitTime_Set(int InvenTime, int WaitTime, boolean Save) {
        return driver.ScanWaitTime_Set(InvenTime, WaitTime, Save);
    }

    @Override
    public int[] inventoryWaitTime_Get() {
        String val = driver.ScanWaitTime_Get();
        int [] tmpInt = new int[2];
        if(val==null) {
            return null;
        }
        else if ("-1000".equals(val) || "-1020".equals(val)) {
            return null;
        } else {
            // 跳过首字节，后面两个16位大端数分别为单次时间和间隔时间
            String tmp = val.substring(2);
            // Example: "01" + "00C8" + "0064" gives {200, 100}.
            tmpInt[0] = Integer.parseInt(tmp.substring(0,2), 16)*256 + Integer.parseInt(tmp.substring(2,4), 16);
            tmpInt[1] = Integer.parseInt(tmp.substring(4,6), 16)*256 + Integer.parseInt(tmp.substring(6,8), 16);

            return tmpInt;
        }
    }

    /**
     * 名称：public int frequenceRange_Set(int save, int freqNumber, int[] freqs, int mode)
     * 功能：设置频率表
     * 入参：int save 掉电是否保存：0 -- 不保存;1 -- 保存
     * 入参：int freqNumber 频点总数
     * 入参：int[] freqs 频率信息
     * 入参：int mode 未使用
     * 出参：驱动返回值
     */
    @Override
    public int frequenceRange_Set(int save, int freqNumber, int[] freqs, int mode) {
        return driver.SetFreqTable(save, freqNumber, freqs);
    }

    /**
     * 名称：public int[] frequenceRange_Get()
     * 功能：获取频率表
     * 入参：无
     * 出参：频点列表；获取失败或无频点时为null
     */
    @Override
    public int[] frequenceRange_Get() {
        String value = driver.GetFreqTable();
        // A failure code such as "-1000" has no "}" and gives null.
        if(TextUtils.isEmpty(value) || !value.contains("}"))
            return null;

        // The count is the text after the first "=", up to but excluding the character just before
        // the first "}". A count of "0" gives null; otherwise the comma-separated integers after
        // "}" are returned.
        int index1 = value.indexOf("=");
        int index = value.indexOf("}");
        String tmp = value.substring(index + 1);
        String nums = value.substring(index1+1, index-1);
        if (nums.equals("0")) {
            return null;
        } else {
            String[] temp = tmp.split(",");
            int[] freq = new int[temp.length];
            for (int i = 0; i < temp.length; i++)
                freq[i] = Integer.valueOf(temp[i]);
            return freq;
        }
    }

    /**
     * 名称：public String getLibVer
     * 功能：获取库的版本号
     * 入参：无
     * 出参：版本号
     */
    @Override
    public String getLibVer() {
        return "1.4.03";
    }

    /**
     * 名称：public String getModuleTemp
     * 功能：获取模块温度
     * 入参：无
     * 出参：模块温度；获取失败时为null
     */
    @Override
    public String getModuleTemp() {
        float temp = driver.Get_Temp();
        // The driver signals failure with -1000 or -1020 in the float result, and those give null
        // instead of a number.
        if (temp == -1000 || temp == -1020) {
            return null;
        } else {
            return String.valueOf(temp);
        }
    }

    /**
     * 名称：public String getUHFModuleType
     * 功能：获取模块型号
     * 返回：无此功能固定为null
     */
    @Override
    public String getUHFModuleType() {
        return null;
    }

    /**
     * 名称：public boolean updateFirmwareRm(String path, String name)
     * 出参：无此功能固定为false
     */
    @Override
    public boolean updateFirmwareRm(String path,String name) {
        return false;
    }


    /**
     * 名称：public boolean filterSetGB()
     * 功能：设置过滤区
     * 出参：无此功能固定为false
     */
    @Override
    public boolean filterSetGB(int ptr, String data) {
        return false;
    }


    /**
     * 名称：public boolean lockGBTag(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int option, int ifSave)
     * 功能：锁标签
     * 出参：无此功能固定为false
     */
    @Override
    public boolean lockGBTag(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int option , int ifSave){
        return false;
    }


    /**
     * 功能：解锁 标签
     * 出参：无此功能固定为false
     */
    @Override
    public boolean unlockGBTag(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int option , int ifSave) {
        return false;
    }


    /**
     * 名称：public String readGBTag(String accessPwd, int bank, int offset, int cnt, String mask, int bank1, int ptr1, int len1)
     * 功能：标签读数据
     * 出参：无此功能固定为null
     */
    @Override
    public String readGBTag(String accessPwd, int bank, int offset, int cnt, String mask, int bank1, int ptr1, int len1) {
        return null;
    }

    /**
     * 名称：public boolean writeGBTag(String accessPwd, int bank, int offset, int cnt, String mask, int bank1, int ptr1, int len1, String wrdata)
     * 功能：标签写数据
     * 出参：无此功能固定为false
     */
    @Override
    public boolean writeGBTag(String accessPwd, int bank, int offset, int cnt, String mask, int bank1, int ptr1, int len1, String wrdata) {
        return false;
    }


    /**
     * 名称：public boolean killGBTag(String killPwd, int bank, int offset, int cnt, String mask)
     * 功能：标签kill
     * 出参：无此功能固定为false
     */
    @Override
    public boolean killGBTag(String killPwd, int bank, int offset, int cnt, String mask) {
        return false;

    }

    /**
     * 名称：public int getRFIDProtocolStandard()
     * 功能：获取当前锁标签解锁标签的国际/国标 协议
     * 入参:空
     * 出参：固定返回 0
     */
    @Override
    public int getRFIDProtocolStandard() {
        return 0;
    }


    /**
     * 名称：public boolean setRFIDProtocolStandard(int count)
     * 功能：设置当前锁标签解锁标签的国际/国标 协议
     * 出参：无此功能固定为false
     */
    @Override
    public  boolean setRFIDProtocolStandard(int count) {
        return  false;
    }



    /**
     * public boolean slrInventoryModeSet(int mode)
     * 功能：设置为单标签
     * 出参：无此功能固定为false
     */
    @Override
    public boolean slrInventoryModeSet(int mode) {
        return false;
    }
    /**
     * public int slrInventoryModelGet()
     * 功能：获取为单标签状态
     * 入参：空
     * 出参：无此功能固定为-1
     */
    @Override
    public int slrInventoryModelGet() {
        return -1;
    }

    /**
     * public boolean setPowerCompensationr(int sec1_start, int sec1_end, int sec1_compensationValue, int sec2_start, int sec2_end, int sec2_compensationValue);
     * 功能：设置功率补偿值
     * 出参：无此功能固定为false
     */
    @Override
    public boolean setPowerCompensationr(int sec1_start, int sec1_end, int sec1_compensationValue, int sec2_start, int sec2_end, int sec2_compensationValue) {
        return false;
    }

    /**
     * public int[] getPowerCompensationr()
     * 功能：获取功率补偿值
     * 入参：空
     * 出参：空数组
     */

    @Override
    public int[] getPowerCompensationr() {
        return new int[0];
    }

    /**
     * public boolean setQuickModeParams(int freq, int min_time,int max_time,int min_freq,int max_freq)
     * 功能：配置盘点模式工作参数
     * 出参：无此功能固定为false
     */

    @Override
    public boolean setQuickModeParams(int freq, int min_time,int max_time,int min_freq,int max_freq) {
        return false;
    }


    /**
     * int getLossPower(int lose_power);
     * 出参：固定为0
     */
    @Override
    public int getLossPower(int lose_power) {
        return 0;
    }

    /**
     * public boolean powerTransmitted(int power)
     * 功能：读取的时候传送的功率
     * 出参：无此功能固定为false
     */
    @Override
    public boolean powerTransmitted(int power) {
        return false;
    }

    /**
     * 功能：分别设置读、写功率
     * 出参：true -- 设置成功；false -- 设置失败
     */
    @Override
    public boolean setReadWritePower(int ReadPower,int WritePower) {
        int value = driver.SetTxPower(ReadPower,WritePower, 1, 1);
        return value == 1;
    }

    @Override
    public int[] getReadWritePower(){
        int[] value = new int[2];
        String temp = driver.GetTxPower();
        if (null == temp || TextUtils.isEmpty(temp)) {
            Log.e("UHFSDK", "getReadWritePower: null");
            return null;
        }else if ("-1000".equals(temp) || "-1020".equals(temp)) {
            Log.e("UHFSDK", "getReadWritePower: " + temp);
            return null;
        } else {
            if (temp.contains(":") && temp.contains(",")){
                String[] power = temp.split(":")[1].split(",");
                value[0] = Integer.parseInt(power[0]);
                // The second value ends at the first "}" after the comma, so "…:30,25}" gives {30,
                // 25}. Both ':' and ',' must be present, or null is returned.
                value[1] = Integer.parseInt(power[1].substring(0,power[1].indexOf("}")));
            }else{
                Log.e("UHFSDK", "getReadWritePower: result data does not match the communication protocol");
                return null;
            }
            return value;
        }
    }
}
