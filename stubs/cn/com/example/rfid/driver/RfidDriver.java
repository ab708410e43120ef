/*
 * Stand-in for the UM module vendor's driver (cn.com.example.rfid.driver.RfidDriver, native code for
 * the handheld, not served by any registry). It simulates the module itself: it keeps its settings
 * and the tags that a caller puts into the reader's field, and answers each call in the text format
 * that realid.rfidlib.MyLib parses. Tag memory is kept as hex text per bank: 0 reserved (kill and
 * access password), 1 EPC (CRC, PC, EPC), 2 TID, 3 user. Failures answer -1000 or "-1000".
 */
package cn.com.example.rfid.driver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class RfidDriver implements Driver {
    private static final int FAIL = -1000;
    private static final String FAIL_TEXT = "-1000";

    /** The tags around the reader; shared by every driver, as the room is. */
    private static final List<Tag> FIELD = new CopyOnWriteArrayList<>();

    private boolean portOpen;
    private boolean reading;
    private int readPower = 30;
    private int writePower = 30;
    private int region = 0x01;
    private int[] freqs = {920125, 920625, 921125, 921625};
    private int[] gen2 = {0x00, 0x01, 0x02, 0x10, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00};
    private int fastId;
    private int readTagMode;
    private int inventoryModel;
    private int invenTime = 200;
    private int waitTime;
    private int filterBank;
    private int filterPtr;
    private int filterCnt;
    private String filterData = "";
    private final ArrayDeque<String> round = new ArrayDeque<>();

    /** One tag: its memory banks as upper-case hex text and how strongly it answers. */
    public static class Tag {
        private String reserved = "0000000000000000";
        private String epc;
        private final String tid;
        private String user;
        private final int rssi;
        private final boolean[] locked = new boolean[4];

        Tag(String epc, String tid, String user, int rssi) {
            this.epc = epc.toUpperCase(Locale.ROOT);
            this.tid = tid.toUpperCase(Locale.ROOT);
            this.user = user.toUpperCase(Locale.ROOT);
            this.rssi = rssi;
        }

        /** Protocol control word: the EPC length in words in its top five bits. */
        private String pc() {
            return String.format("%04X", (epc.length() / 4) << 11);
        }

        String bank(int bank) {
            switch (bank) {
                case 0:
                    return reserved;
                case 1:
                    return "0000" + pc() + epc;
                case 2:
                    return tid;
                default:
                    return user;
            }
        }

        void setBank(int bank, String memory) {
            if (bank == 0) {
                reserved = memory;
            } else if (bank == 1) {
                epc = memory.substring(8);
            } else {
                user = memory;
            }
        }
    }

    /** Puts a tag into the reader's field (hex EPC, TID and user memory, RSSI in dBm). */
    public static Tag putTagInField(String epc, String tid, String user, int rssi) {
        Tag tag = new Tag(epc, tid, user, rssi);
        FIELD.add(tag);
        return tag;
    }

    public static void clearField() {
        FIELD.clear();
    }

    private static boolean matches(Tag tag, int bank, int ptrBits, int cntBits, String mask) {
        if (cntBits <= 0 || mask == null || mask.isEmpty()) {
            return true;
        }
        String memory = tag.bank(bank);
        String wanted = mask.substring(0, Math.min(mask.length(), cntBits / 4));
        int start = ptrBits / 4;
        return memory.length() >= start + wanted.length()
                && memory.regionMatches(true, start, wanted, 0, wanted.length());
    }

    /** The first tag in the field that the mask selects, or null. */
    private static Tag select(int bank, int ptrBits, int cntBits, String mask) {
        for (Tag tag : FIELD) {
            if (matches(tag, bank, ptrBits, cntBits, mask)) {
                return tag;
            }
        }
        return null;
    }

    private static boolean accessAllowed(Tag tag, int bank, String accessPwd) {
        return !tag.locked[bank] || tag.reserved.substring(8).equalsIgnoreCase(accessPwd);
    }

    @Override
    public int initRFID(String path, int baudrate) {
        if (path == null || path.isEmpty() || baudrate <= 0) {
            return FAIL;
        }
        portOpen = true;
        return 1000;
    }

    @Override
    public int Close_Com() {
        portOpen = false;
        reading = false;
        return 0;
    }

    @Override
    public String GetTxPower() {
        return portOpen ? "{TxPower:" + readPower + "," + writePower + "}" : FAIL_TEXT;
    }

    @Override
    public int SetTxPower(int readPower, int writePower, int save, int antenna) {
        if (!portOpen || readPower < 5 || readPower > 33 || writePower < 5 || writePower > 33) {
            return FAIL;
        }
        this.readPower = readPower;
        this.writePower = writePower;
        return 1;
    }

    @Override
    public int SetRegion(int region) {
        if (!portOpen) {
            return FAIL;
        }
        this.region = region;
        return 1;
    }

    @Override
    public String getRegion() {
        return portOpen ? String.format("00%02X", region) : FAIL_TEXT;
    }

    @Override
    public String GetFreqTable() {
        if (!portOpen) {
            return FAIL_TEXT;
        }
        StringBuilder sb = new StringBuilder("{FreqNum=").append(freqs.length).append(",}");
        for (int i = 0; i < freqs.length; i++) {
            sb.append(i == 0 ? "" : ",").append(freqs[i]);
        }
        return sb.toString();
    }

    @Override
    public int SetFreqTable(int save, int freqNumber, int[] freqs) {
        if (!portOpen || freqs == null || freqNumber < 0 || freqNumber > freqs.length) {
            return FAIL;
        }
        int[] table = new int[freqNumber];
        System.arraycopy(freqs, 0, table, 0, freqNumber);
        this.freqs = table;
        return 1;
    }

    @Override
    public synchronized int readMore(int mode) {
        if (!portOpen) {
            return FAIL;
        }
        reading = true;
        round.clear();
        fillRound();
        return 1020;
    }

    @Override
    public synchronized int stopRead() {
        reading = false;
        round.clear();
        return 1;
    }

    /** One inventory round: a frame for each tag in the field that the filter lets through. */
    private void fillRound() {
        for (Tag tag : FIELD) {
            if (matches(tag, filterBank, filterPtr, filterCnt, filterData)) {
                round.add(tag.pc() + tag.epc + (fastId == 1 ? tag.tid : "")
                        + String.format("%04X", tag.rssi & 0xFFFF) + "01");
            }
        }
    }

    /** While reading: the next tag of the current round, or "" once a round is used up. */
    @Override
    public synchronized String GetBufData() {
        if (!reading) {
            return "";
        }
        String frame = round.poll();
        if (frame == null) {
            fillRound();
            return "";
        }
        return frame;
    }

    @Override
    public int Set_Filter_Data(int bank, int ptr, int cnt, String data, int save) {
        if (!portOpen || bank < 0 || bank > 3) {
            return FAIL;
        }
        filterBank = bank;
        filterPtr = ptr;
        filterCnt = cnt;
        filterData = data == null ? "" : data;
        return 1;
    }

    @Override
    public int Lock_Tag_Data(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType) {
        return setLock(accessPwd, selCode, ptr, cnt, mask, bank, true);
    }

    @Override
    public int unLock_Tag_Data(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, int lockType) {
        return setLock(accessPwd, selCode, ptr, cnt, mask, bank, false);
    }

    private int setLock(String accessPwd, int selCode, int ptr, int cnt, String mask, int bank, boolean lock) {
        Tag tag = portOpen ? select(selCode, ptr, cnt, mask) : null;
        if (tag == null || bank < 0 || bank > 3 || !tag.reserved.substring(8).equalsIgnoreCase(accessPwd)) {
            return FAIL;
        }
        tag.locked[bank] = lock;
        return 0;
    }

    /**
     * Mode 0 writes cnt words of wrdata at word offset of the bank, on the tag whose EPC bank
     * matches the mask. Mode 1 writes the EPC bank of the tag in the field: the last three
     * arguments then carry the word offset, the word count and the data.
     */
    @Override
    public int Write_Data_Tag(String accessPwd, int bank, int offset, int cnt, String wrdata,
                              int mode, int maskoffset, int maskcnt, String maskdata) {
        if (mode == 1) {
            return writeBank(select(1, 0, 0, ""), accessPwd, 1, maskoffset, maskcnt, maskdata);
        }
        return writeBank(select(1, maskoffset, maskcnt, maskdata), accessPwd, bank, offset, cnt, wrdata);
    }

    private int writeBank(Tag tag, String accessPwd, int bank, int offset, int cnt, String data) {
        // The TID bank is written at the factory and permanently locked.
        if (!portOpen || tag == null || bank < 0 || bank == 2 || bank > 3 || data == null
                || data.length() != cnt * 4 || !accessAllowed(tag, bank, accessPwd)) {
            return FAIL;
        }
        String memory = tag.bank(bank);
        if ((offset + cnt) * 4 > memory.length()) {
            return FAIL;
        }
        tag.setBank(bank, memory.substring(0, offset * 4) + data.toUpperCase(Locale.ROOT)
                + memory.substring((offset + cnt) * 4));
        return 0;
    }

    /** Reads cnt words at word offset of the bank, on the tag whose EPC bank matches the mask. */
    @Override
    public String Read_Data_Tag(String accessPwd, int bank, int offset, int cnt, String maskdata,
                                int mode, int maskoffset, int maskcnt) {
        Tag tag = portOpen ? select(1, maskoffset, maskcnt, maskdata) : null;
        if (tag == null || bank < 0 || bank > 3 || cnt <= 0 || (bank == 0 && !accessAllowed(tag, 0, accessPwd))) {
            return FAIL_TEXT;
        }
        String memory = tag.bank(bank);
        if ((offset + cnt) * 4 > memory.length()) {
            return FAIL_TEXT;
        }
        return memory.substring(offset * 4, (offset + cnt) * 4);
    }

    /** A killed tag leaves the field for good; a zero kill password cannot kill. */
    @Override
    public int Kill_Tag(String killPwd, int bank, int offset, int cnt, String mask) {
        Tag tag = portOpen ? select(bank, offset, cnt, mask) : null;
        String password = tag == null ? "" : tag.reserved.substring(0, 8);
        if (tag == null || "00000000".equals(password) || !password.equalsIgnoreCase(killPwd)) {
            return FAIL;
        }
        FIELD.remove(tag);
        return 0;
    }

    @Override
    public String readUM7hwOnce() {
        return portOpen ? "070100" : FAIL_TEXT;
    }

    @Override
    public String readUM7fwOnce() {
        return portOpen ? "010403" : FAIL_TEXT;
    }

    /** Takes the firmware file from the folder; an unreadable or empty file is refused. */
    @Override
    public int Down_LoadFw(String filePath, String fileName) {
        try {
            byte[] image = Files.readAllBytes(new File(filePath, fileName).toPath());
            return portOpen && image.length > 0 ? 1 : FAIL;
        } catch (IOException e) {
            return FAIL;
        }
    }

    @Override
    public boolean Read_Tag_Mode_Set(int mode, int startaddr, int wordcnt, int ifSave) {
        if (!portOpen) {
            return false;
        }
        readTagMode = mode;
        return true;
    }

    @Override
    public String Read_Tag_Mode_Get() {
        return String.valueOf(readTagMode);
    }

    @Override
    public int SetFastIDStatus(int mode) {
        if (!portOpen || mode < 0 || mode > 1) {
            return FAIL;
        }
        fastId = mode;
        return 1;
    }

    @Override
    public String GetGen2Para() {
        if (!portOpen) {
            return FAIL_TEXT;
        }
        StringBuilder sb = new StringBuilder();
        for (int b : gen2) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public int SetGen2Para(int save, int[] gen2) {
        if (!portOpen || gen2 == null || gen2.length != this.gen2.length) {
            return FAIL;
        }
        this.gen2 = gen2.clone();
        return 1;
    }

    @Override
    public boolean Inventory_Model_Set(int mode, boolean save) {
        if (!portOpen) {
            return false;
        }
        inventoryModel = mode;
        return true;
    }

    @Override
    public int Inventory_Model_Get() {
        return portOpen ? inventoryModel : FAIL;
    }

    @Override
    public boolean ScanWaitTime_Set(int invenTime, int waitTime, boolean save) {
        if (!portOpen || invenTime < 0 || invenTime > 0xFFFF || waitTime < 0 || waitTime > 0xFFFF) {
            return false;
        }
        this.invenTime = invenTime;
        this.waitTime = waitTime;
        return true;
    }

    @Override
    public String ScanWaitTime_Get() {
        return portOpen ? String.format("01%04X%04X", invenTime, waitTime) : FAIL_TEXT;
    }

    @Override
    public float Get_Temp() {
        return portOpen ? 36.5f : FAIL;
    }
}
