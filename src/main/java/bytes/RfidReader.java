/*
 * Drives an RFID reader module over an Android serial port. Command methods build hex frames that
 * start with 0xBD, sendHex appends an XOR checksum, and replies come back through listener
 * callbacks. open() starts ReadThread, which polls the input and hands each chunk to parseStream,
 * or to the UpdateTask while a firmware upgrade runs. parseStream rebuilds whole frames, checks
 * their checksum and calls dispatchFrame, which picks a handler by the volatile mode field. Each
 * command sets that mode and a static listener before it sends, so a reply is read by whichever
 * handler the last command selected.
 */
package bytes;

import update.UpdateListener;
import update.UpdateTask;

import android.os.SystemClock;
import android.rmapi.listener.CallbackListener;
import android.rmapi.listener.RFID_Callbacklistener;
import android.rmapi.listener.Read_Callbacklistener;
import android.serialport.SerialPort;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
0  帧头
2  命令码
3  数据区长度
4  状态码

n  校验码
*/

public class RfidReader implements CallbackListener, RFID_Callbacklistener {
    /**
     * Receives tag-read results from handleReadResponse and is set by readTag and readTagFast.
     * Being static, it is shared by every instance, and the last registration replaces the one
     * before it.
     */
    private static Read_Callbacklistener readCallback = null;
    /**
     * Receives the results of settings, lock, kill, write, erase and firmware commands, and most
     * command methods overwrite it before sending. Many handler branches call it without a null
     * check, so a listener must be registered before a reply for it can arrive. A call on null
     * throws on the reader thread, and ReadThread then stops.
     */
    private static CallbackListener generalCallback = null;
    /**
     * Receives inventory records from handleInventory and is set by startInventory and
     * startInventoryFast. handleInventory calls it without a null check, so inventory replies need
     * one of those calls first.
     */
    private static RFID_Callbacklistener rfidCallback = null;
    /**
     * Started by open() and interrupted by close(); each open() creates a new thread.
     */
    private ReadThread readThread;
    private OutputStream outputStream;
    /**
     * Read by ReadThread on its own thread; the loop returns when it finds this null.
     */
    private InputStream inputStream;
    /**
     * True between open() and close(). While it is set, setBaudRate and setPortName refuse changes
     * and return false.
     */
    private boolean opened;
    /**
     * This field and portName are read only in open(), so they must be set before it, and a change
     * takes effect at the next open().
     */
    private int baudRate;
    private String portName;
    private SerialPort serialPort;

    /**
     * Selects the reply handler in dispatchFrame. Command methods write it on the caller's thread
     * while ReadThread reads it, hence volatile. It starts in SETTING, so replies that arrive
     * before any command go to handleSettingResponse.
     */
    private volatile int mode = Mode.SETTING;

    /**
     * Opens the device file named by portName at baudRate with flags 0 and takes its streams.
     * setPortName and setBaudRate must have been called first. Every send method writes to
     * outputStream, so none may run before this.
     */
    public void open() {
        this.serialPort = new SerialPort(new File(this.portName), this.baudRate, 0);
        this.outputStream = this.serialPort.getOutputStream();
        this.inputStream = this.serialPort.getInputStream();
        this.readThread = new ReadThread();
        this.readThread.start();
        this.opened = true;
    }

    /**
     * Tears down in order: stop the reader thread, close both streams, close the port, clear
     * opened. interrupt() only sets a flag that the loop checks at its top; closing the input
     * stream afterwards can also make a pending read throw, which the loop catches and returns
     * from. An I/O error while closing a stream is printed and does not stop the remaining steps.
     */
    public void close() {
        if (this.readThread != null) {
            this.readThread.interrupt();
            this.readThread = null;
        }

        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (this.serialPort != null) {
            this.serialPort.close();
            this.serialPort = null;
        }
        this.opened = false;
    }

    /**
     * Stores the rate for the next open(). While the port is open it returns false and keeps the
     * old value.
     */
    public boolean setBaudRate(int iBaud) {
        if (this.opened) {
            return false;
        } else {
            this.baudRate = iBaud;
            return true;
        }
    }

    /**
     * Same rule as setBaudRate: the path is only accepted while the port is closed and is used by
     * the next open().
     */
    public boolean setPortName(String sPort) {
        if (this.opened) {
            return false;
        } else {
            this.portName = sPort;
            return true;
        }
    }

    /**
     * Converts hex text to bytes, appends the XOR of all of them, header included, as the checksum
     * byte, then writes and flushes. A write failure is printed and not reported to the caller.
     * open() must have run first, or outputStream is null.
     */
    public void sendHex(String sHex) {

        byte[] bOutArray = ByteUtils.hexToBytes(sHex);
        byte[] sendData = new byte[bOutArray.length + 1];
        System.arraycopy(bOutArray, 0, sendData, 0, bOutArray.length);
        // Example: for BD 00 3D 00, BD^3D = 0x80, so stopInventory's command goes out as BD 00 3D
        // 00 80. parseStream checks incoming frames the same way against their last byte.
        byte temp = xorChecksum(bOutArray);
        sendData[bOutArray.length] = temp;
        try {
            this.outputStream.write(sendData);
            outputStream.flush();
            AppLog.log("串口发送", ByteUtils.bytesToHex(sendData));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bytes exactly as given, with no checksum and no log line; the firmware upgrade
     * sends its own packets through here.
     */
    public void sendBytes(byte[] sHex) {

        byte[] sendData = new byte[sHex.length];
        System.arraycopy(sHex, 0, sendData, 0, sHex.length);
        try {
            this.outputStream.write(sendData);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values for the mode field; dispatchFrame compares against them to pick a handler. The
     * Chinese comments name setting, inventory, lock/kill, write, read and erase.
     */
    private static class Mode {
        //设置模式
        private static final int SETTING = 0;
        //盘点模式
        private static final int INVENTORY = 1;
        //锁定灭活模式
        private static final int LOCK = 2;
        //写数据模式
        private static final int WRITE = 3;
        //读数据模式
        private static final int READ = 4;
        //擦除数据模式
        private static final int ERASE = 5;
    }

    /**
     * Reader loop for the open port. It polls available() and reads only what is already buffered,
     * so one chunk may hold part of a frame or several frames. parseStream keeps its state between
     * chunks to cope with that.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Runs until close() interrupts it, until inputStream is null, or until anything
            // throws.
            while (!this.isInterrupted()) {
                byte[] buffer;
                try {
                    if (inputStream == null) {
                        return;
                    }
                    readCount = inputStream.available();

                    //RFID接收到数据数据统一处理
                    if (readCount != 0) {
                        buffer = new byte[readCount];
                        readCount = inputStream.read(buffer, 0, readCount);
                        if (readCount > 0) {
                            AppLog.log("初始", "Data: " + ByteUtils.bytesToHex(buffer));
                            // While a firmware upgrade runs, raw chunks bypass the frame parser
                            // and go to the UpdateTask.
                            if (updating) {

                                if (updateTask != null) {
                                    updateTask.onDataReceived(buffer);
                                }

                                // The chunk is dropped without parsing even when updateTask is
                                // still null, which is the case between upgradeFirmware setting
                                // updating and assigning the task.
                                continue;
                            }

                            parseStream(buffer);
                        }

                    }
                } catch (Throwable e) {
                    // Any Throwable, including one thrown from a listener callback, is logged and
                    // ends the thread for good; a new reader exists only after the next open().
                    AppLog.log("error", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                    return;
                }

            }

        }
    }

    /**
     * Byte count of the latest read, kept as a field so the inner ReadThread can reach it.
     */
    private int readCount;
    private ArrayList<Object> pendingCmds = new ArrayList<>();
    private ArrayList<String> tagIds = new ArrayList<>();
    /**
     * Set true by selectTag and selectTagFast and flipped by a failed select reply.
     */
    private boolean selecting = false;
    /**
     * Set to 1 by parseStream just before dispatchFrame and back to 0 by resetFrame after the
     * handler, so dispatchFrame acts only on a frame parseStream has just checked.
     */
    private int frameReady = 0;
    /**
     * 1 means hunting for the 0xBD header byte, 2 means collecting the rest of a frame.
     */
    private int parseState = 1;
    /**
     * Bytes of the frame under construction, header first. It is cleared whenever a frame is
     * finished or dropped.
     */
    private List<Byte> frameBytes = new ArrayList<>();
    /**
     * Accumulates every frame handled in ERASE mode until the end frame arrives; it holds
     * 1,024,000 bytes.
     */
    private byte[] ringBuffer = new byte[1024000];
    private int ringLength = 0;
    /**
     * This field and parsePos are cursors for walking ringBuffer in handleEraseResponse.
     */
    private int frameLength = 0;
    private int parsePos = 0;
    /**
     * Holds the last frame handled in SETTING mode; resetResponse replaces it with a fresh 10 KiB
     * array.
     */
    private byte[] responseBuffer = new byte[10240];
    private int responseLength = 0;

    /**
     * Reassembles frames one byte at a time. A 0xBD byte starts a frame, byte 3 gives the data
     * length, and the frame is complete at length + 5 bytes, when its last byte must equal the XOR
     * of the rest. Example: BD 00 45 01 12 EB has length 1, so it ends at six bytes, and
     * BD^00^45^01^12 = EB, so it is dispatched. Synchronized with resetToTagMode and
     * stopInventory, which reset parseState.
     */
    private synchronized void parseStream(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (parseState == 1) {
                // Outside a frame, every byte other than 0xBD is discarded.
                if (bytes[i] == (byte) 0xbd) {
                    frameBytes.clear();
                    frameBytes.add(bytes[i]);
                    parseState = 2;
                }
            } else if (parseState == 2) {
                frameBytes.add(bytes[i]);
                // The length byte is at index 3, so nothing can be judged until four bytes are
                // held.
                if (frameBytes.size() > 3) {
                    int len = ByteUtils.byteToUnsignedInt(frameBytes.get(3));
                    // A zero length drops the partial frame and goes back to hunting. After the
                    // clear, the size checks below cannot match, so no frame is produced.
                    if (len == 0) {
                        frameBytes.clear();
                        parseState = 1;
                    }
                    // len + 5 counts the header, byte 1, the command byte, the length byte, len
                    // data bytes and the checksum. With an unsigned length byte, a frame is at
                    // most 260 bytes.
                    if (frameBytes.size() == len + 5) {
                        byte[] frame = new byte[frameBytes.size()];
                        for (int idx = 0; idx < frameBytes.size(); idx++) {
                            frame[idx] = frameBytes.get(idx);
                        }
                        byte[] body = new byte[frame.length - 1];
                        System.arraycopy(frame, 0, body, 0, frame.length - 1);
                        byte checksum = xorChecksum(body);
                        // On a mismatch, the bytes already taken into the frame are thrown away
                        // and not rescanned, so a header inside them is not found.
                        if (checksum == frame[frame.length - 1]) {
                            frameBytes.clear();
                            // frameReady must be set before dispatchFrame, which returns at once
                            // when it is 0.
                            frameReady = 1;
                            parseState = 1;
                            dispatchFrame(frame);
                        } else {
                            frameBytes.clear();
                            parseState = 1;
                            AppLog.log("ContentValues", "RecieveInputStreamData: currentMsg.clear");
                        }
                    } else if (frameBytes.size() > len + 5) {
                        frameBytes.clear();
                        parseState = 1;
                        AppLog.log("ContentValues", "RecieveInputStreamData: currentMsg.clear3");
                    }

                }
            }
        }
    }

    /**
     * Clears the flag so dispatchFrame ignores calls until parseStream sets it again.
     */
    private void resetFrame() {
        frameReady = 0;
    }

    /**
     * Hands a checked frame to the handler for the current mode and logs it, then clears
     * frameReady through resetFrame once the handler returns.
     */
    private void dispatchFrame(byte[] BufferTemp) {
        if (frameReady <= 0) {
            return;
        }
        if (mode == Mode.INVENTORY) {
            AppLog.log("盘点", "Data: " + ByteUtils.bytesToHex(BufferTemp));
            handleInventory(BufferTemp);
        } else if (mode == Mode.SETTING) {
            AppLog.log("设置", "Data: " + ByteUtils.bytesToHex(BufferTemp));
            handleSettingResponse(BufferTemp);
        } else if (mode == Mode.LOCK) {
            handleLockResponse(BufferTemp);
            AppLog.log("锁定灭活标签", "Data: " + ByteUtils.bytesToHex(BufferTemp));
        } else if (mode == Mode.WRITE) {
            handleWriteResponse(BufferTemp);
            AppLog.log("写标签", "Data: " + ByteUtils.bytesToHex(BufferTemp));
        } else if (mode == Mode.READ) {
            handleReadResponse(BufferTemp);
            AppLog.log("读标签数据", "Data: " + ByteUtils.bytesToHex(BufferTemp));
        } else if (mode == Mode.ERASE) {
            handleEraseResponse(BufferTemp);
            AppLog.log("擦除标签数据", "Data: " + ByteUtils.bytesToHex(BufferTemp));
        }
        resetFrame();

    }

    /**
     * Switches reply handling to handleInventory and sets the parser to hunt for a header, so the
     * bytes of a partly received frame are abandoned; frameBytes itself is cleared when the next
     * 0xBD arrives. Synchronized so the switch cannot land in the middle of parseStream.
     */
    private synchronized void resetToTagMode() {
        mode = Mode.INVENTORY;
        parseState = 1;
    }

    /**
     * Turns inventory replies into listener calls. Command 0x5C answers startInventoryFast and
     * 0x3C answers startInventory; any other command byte, or a frame whose length byte does not
     * match its size, raises no callback. Status 0x00 carries one tag record, 0x12 marks the end
     * of the inventory, and any other status is reported as a failure. Success messages are
     * comma-separated: TID hex (blank when absent), ID hex, the two RSSI bytes in hex, then the
     * tag index.
     */
    private void handleInventory(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == (byte) 0x5C) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == (byte) 0x00) {
                    byte[] temp = new byte[1];
                    System.arraycopy(onedata, 6, temp, 0, 1);
                    // The tag index is the single byte at offset 6.
                    int tagIndex = ByteUtils.bytesToInt(temp, 1);

                    byte[] rssi = new byte[2];
                    // Offsets 7 and 8 hold the two RSSI bytes, reported as hex text.
                    System.arraycopy(onedata, 7, rssi, 0, 2);

                    // Offset 15 holds the number of ID bytes that follow from offset 16. A count
                    // of 0 is reported as a failed inventory.
                    int rfid_ptr = onedata[15] & 0xff;
                    if (rfid_ptr != 0) {
                        byte[] single = new byte[rfid_ptr];
                        System.arraycopy(onedata, 16, single, 0, rfid_ptr);


                        byte[] pc = new byte[2];
                        System.arraycopy(onedata, 13, pc, 0, 2);

                        // The TID length byte sits at offset rfid_ptr + 16, which lies inside the
                        // data only when the length byte at offset 3 is at least rfid_ptr + 13.
                        // Example: with 12 ID bytes, a length of 24 ends the data at offset 27,
                        // the last ID byte, so no TID is read and the message starts with a blank
                        // TID.
                        if (onedata[3] < (rfid_ptr + 12 + 1)) {
                            rfidCallback.rfid_Callback(
                                    true,
                                    " ," +
                                            ByteUtils.removeSpaces(ByteUtils.bytesToHex(single)) +
                                            "," +
                                            ByteUtils.removeSpaces(ByteUtils.bytesToHex(rssi)) +
                                            "," +
                                            tagIndex);
                        } else {

                            // The TID length byte follows the ID directly; a length of 0 gives the
                            // same message as a record without a TID.
                            int tid_len = onedata[rfid_ptr + 15 + 1] & 0xff;

                            if (tid_len == 0) {
                                rfidCallback.rfid_Callback(
                                        true,
                                        " ," +
                                                ByteUtils.removeSpaces(ByteUtils.bytesToHex(single)) +
                                                "," +
                                                ByteUtils.removeSpaces(ByteUtils.bytesToHex(rssi)) + "," +
                                                tagIndex);
                            } else {

                                byte[] tid = new byte[tid_len];

                                // The TID bytes start right after their length byte.
                                System.arraycopy(onedata, rfid_ptr + 15 + 2, tid, 0, tid_len);
                                rfidCallback.rfid_Callback(
                                        true,
                                        ByteUtils.removeSpaces(ByteUtils.bytesToHex(tid)) +
                                                "," +
                                                ByteUtils.removeSpaces(ByteUtils.bytesToHex(single)) +
                                                "," +
                                                ByteUtils.removeSpaces(ByteUtils.bytesToHex(rssi)) + "," +
                                                tagIndex);


                            }


                        }
                    } else {
                        rfidCallback.rfid_Callback(false, "盘点失败");
                    }
                } else if (onedata[4] == (byte) 0x12) {
                    // Status 0x12 reports completion with success true.
                    rfidCallback.rfid_Callback(true, "盘点结束");
                } else {
                    rfidCallback.rfid_Callback(false, "盘点失败");
                }

            }
        } else if (onedata[2] == (byte) 0x3C) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == (byte) 0x00) {
                    byte[] temp = new byte[1];
                    System.arraycopy(onedata, 6, temp, 0, 1);
                    int tagIndex = ByteUtils.bytesToInt(temp, 1);

                    byte[] rssi = new byte[2];
                    System.arraycopy(onedata, 7, rssi, 0, 2);

                    // The 0x3C record is read with the same offsets as 0x5C, but no TID is looked
                    // for, and the message starts with the literal text tid = null.
                    int rfid_ptr = onedata[15] & 0xff;
                    if (rfid_ptr != 0) {
                        byte[] single = new byte[rfid_ptr];
                        System.arraycopy(onedata, 16, single, 0, rfid_ptr);
                        rfidCallback.rfid_Callback(
                                true,
                                "tid = null," +
                                        ByteUtils.removeSpaces(ByteUtils.bytesToHex(single)) + "," +
                                        ByteUtils.removeSpaces(ByteUtils.bytesToHex(rssi)) + "," +
                                        tagIndex);

                    } else {
                        rfidCallback.rfid_Callback(false, "盘点失败");
                    }
                } else if (onedata[4] == (byte) 0x12) {
                    rfidCallback.rfid_Callback(true, "盘点结束");

                } else {
                    rfidCallback.rfid_Callback(false, "盘点失败");
                }

            }
        }
    }

    /**
     * Routes later replies to handleReadResponse; readTag and readTagFast call it before sending.
     */
    private void setReadMode() {
        mode = Mode.READ;
    }

    /**
     * Extracts the data words from a tag-read reply; 0x5E answers readTagFast and 0x3E answers
     * readTag. With status 0 and byte 5 equal to 0xFF, byte 11 gives the UII byte count, the byte
     * after the UII gives the word count, and twice that many data bytes follow. Example: a
     * 12-byte UII puts the word count at offset 24, and a count of 4 copies 8 bytes from offset 25
     * and reports 16 hex digits.
     */
    private void handleReadResponse(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == (byte) 0x5E) {
            // The length byte is read unsigned, so replies with up to 255 data bytes are accepted.
            if (((onedata[3] & 0xff) + 5) == onedata.length) {
                if (onedata[4] == (byte) 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        int UII_ptr = onedata[11] & 0xff;
                        int Data_ptr = onedata[UII_ptr + 12] & 0xff;
                        byte[] Data = new byte[Data_ptr * 2];
                        System.arraycopy(onedata, UII_ptr + 13, Data, 0, Data_ptr * 2);
                        readCallback.read_Callback(true, ByteUtils.removeSpaces(ByteUtils.bytesToHex(Data)));
                    }
                } else {
                    // A non-zero status is a failure. For 0x5E, status 0 with byte 5 other than
                    // 0xFF raises no callback.
                    readCallback.read_Callback(false, "读取失败");
                }
            }
        } else if (onedata[2] == (byte) 0x3E) {
            if (((onedata[3] & 0xff) + 5) == onedata.length) {
                if (onedata[4] == (byte) 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        int UII_ptr = onedata[11] & 0xff;
                        int Data_ptr = onedata[UII_ptr + 12] & 0xff;
                        byte[] Data = new byte[Data_ptr * 2];
                        System.arraycopy(onedata, UII_ptr + 13, Data, 0, Data_ptr * 2);
                        readCallback.read_Callback(true, ByteUtils.removeSpaces(ByteUtils.bytesToHex(Data)));
                    } else if (onedata[5] == 0x12) {
                        readCallback.read_Callback(false, "读取失败");
                    }
                } else {
                    readCallback.read_Callback(false, "读取失败");
                }
            }
        }

    }

    /**
     * Collects erase replies in ringBuffer and reports only when the last six bytes received are
     * BD 00 45 01 12 EB: a complete frame of length 1 with status 0x12 whose XOR checksum is EB.
     * Everything before that end frame is then walked frame by frame. Because parseStream rejects
     * a zero length, every dispatched frame has at least six bytes, so the index ringLength - 6 is
     * never negative.
     */
    private void handleEraseResponse(byte[] data) {
        System.arraycopy(data, 0, ringBuffer, ringLength, data.length);
        ringLength += data.length;

        if (ringBuffer[ringLength - 6] == (byte) 0xbd
                && ringBuffer[ringLength - 5] == (byte) 0x00
                && ringBuffer[ringLength - 4] == (byte) 0x45
                && ringBuffer[ringLength - 3] == (byte) 0x01
                && ringBuffer[ringLength - 2] == (byte) 0x12
                && ringBuffer[ringLength - 1] == (byte) 0xeb) {
            // If the end frame is all that was collected, the erase is reported as failed.
            if (ringLength > 6) {
                byte[] datab = new byte[ringLength - 6];
                System.arraycopy(ringBuffer, 0, datab, 0, datab.length);
                parsePos = 0;
                while (parsePos < datab.length) {
                    // Each frame's size is its length byte + 5. Example: with two 7-byte result
                    // frames ahead of the end frame, ringLength is 20, datab holds 14 bytes, and
                    // the walk visits offsets 0 and 7.
                    frameLength = (datab[parsePos + 3] & 0xff) + 5;
                    byte[] single = new byte[frameLength];
                    System.arraycopy(datab, parsePos, single, 0, single.length);

                    // A frame counts as a success when its status is 0 and byte 5 is 0xFF or 0x00.
                    // Each frame produces its own callback, so one erase can report several
                    // results.
                    if (single[4] == (byte) 0x00 && (single[5] == (byte) 0xFF | single[5] == (byte) 0x00)) {
                        if (generalCallback != null) {
                            generalCallback.callback(true, "擦除标签成功");
                        }

                    } else {
                        //包体异常
                        generalCallback.callback(false, "擦除标签失败Status异常码：" + ByteUtils.byteToHex(single[4]) + "TagStatus异常码：" + ByteUtils.byteToHex(single[5]));
                    }
                    parsePos += frameLength;
                }
                return;
            }
            if (generalCallback != null) {
                generalCallback.callback(false, "擦除标签失败");
            }

        }
    }

    /**
     * Routes later replies to handleLockResponse and empties pendingCmds.
     */
    private void setLockMode() {
        pendingCmds.clear();
        mode = Mode.LOCK;


    }

    /**
     * Reports lock and kill results: 0x41 answers lockTag, 0x42 killTag, 0x60 lockTagFast and 0x61
     * killTagFast. Success needs a matching length, status 0 and byte 5 equal to 0xFF. Every other
     * outcome, including an unknown command byte, calls the listener with false.
     */
    private void handleLockResponse(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == 0x60) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        generalCallback.callback(true, "锁定解锁成功");
                    } else {
                        generalCallback.callback(false, "锁定解锁失败");
                    }
                } else {
                    generalCallback.callback(false, "锁定解锁失败");
                }
            } else {
                generalCallback.callback(false, "锁定解锁失败");
            }
        } else if (onedata[2] == 0x61) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        generalCallback.callback(true, "灭活成功");
                    } else {
                        generalCallback.callback(false, "灭活失败");
                    }
                } else {
                    generalCallback.callback(false, "灭活失败");
                }
            } else {
                generalCallback.callback(false, "灭活失败");
            }
        } else if (onedata[2] == 0x41) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        generalCallback.callback(true, "锁定解锁成功");
                    } else {
                        generalCallback.callback(false, "锁定解锁失败");
                    }
                } else {
                    generalCallback.callback(false, "锁定解锁失败");
                }
            } else {
                generalCallback.callback(false, "锁定解锁失败");
            }
        } else if (onedata[2] == 0x42) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        generalCallback.callback(true, "灭活成功");
                    } else {
                        generalCallback.callback(false, "灭活失败");
                    }
                } else {
                    generalCallback.callback(false, "灭活失败");
                }
            } else {
                generalCallback.callback(false, "灭活失败");
            }
        } else {
            generalCallback.callback(false, "锁定解锁灭活失败");
        }
        // This runs on the reader thread, so each lock or kill reply pauses reading for 2 ms
        // before the next chunk is taken.
        SystemClock.sleep(2);
    }

    /**
     * Routes later replies to handleWriteResponse and empties tagIds.
     */
    private void setWriteMode() {
        tagIds.clear();
        mode = Mode.WRITE;

    }

    /**
     * Same rules as handleLockResponse, for 0x5F from writeTagFast and 0x3F from writeTag; every
     * path calls the listener exactly once.
     */
    private void handleWriteResponse(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == (byte) 0x5F) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == (byte) 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        generalCallback.callback(true, "写入成功");
                    } else {
                        generalCallback.callback(false, "写入失败");
                    }
                } else {
                    generalCallback.callback(false, "写入失败");
                }
            } else {
                generalCallback.callback(false, "写入失败");
            }

        } else if (onedata[2] == (byte) 0x3F) {
            if ((onedata[3] + 5) == onedata.length) {
                if (onedata[4] == (byte) 0x00) {
                    if (onedata[5] == (byte) 0xFF) {
                        generalCallback.callback(true, "写入成功");
                    } else {
                        generalCallback.callback(false, "写入失败");
                    }
                } else {
                    generalCallback.callback(false, "写入失败");
                }
            } else {
                generalCallback.callback(false, "写入失败");
            }
        } else {
            generalCallback.callback(false, "写入失败");
        }
        // Also pauses the reader thread for 2 ms.
        SystemClock.sleep(2);

    }

    /**
     * 更新核心
     */
    private volatile boolean updating = false;
    /**
     * Created by upgradeFirmware; receives raw port bytes from ReadThread while updating is true.
     */
    private UpdateTask updateTask;

    /**
     * Prepares for a settings command with a fresh response buffer and SETTING mode, so the next
     * reply goes to handleSettingResponse. Settings commands call it before they send, so the mode
     * is in place when the reply arrives.
     */
    private void resetResponse() {
        responseBuffer = new byte[10 * 1024];
        responseLength = 0;
        mode = Mode.SETTING;
    }

    /**
     * Answers settings commands. The frame is copied into responseBuffer and its length is checked
     * against byte 3. The command byte at offset 2 then chooses how status byte 4 and the data
     * after it become a callback. An unlisted command byte or a mismatched length raises no
     * callback.
     */
    private void handleSettingResponse(byte[] data) {

        if (data != null) {
            // A frame is at most 260 bytes, well within the 10 KiB buffer.
            System.arraycopy(data, 0, responseBuffer, 0, data.length);
            AppLog.log("ContentValues", "调试: " + ByteUtils.bytesToHex(data));
            responseLength = data.length;
            AppLog.log("ContentValues", "RecieveData: " + responseLength + " " + responseBuffer[3]);
            if (responseLength == (ByteUtils.byteToUnsignedInt(responseBuffer[3]) + 5)) {
                byte[] datab = new byte[responseLength];
                System.arraycopy(responseBuffer, 0, datab, 0, datab.length);

                // Case labels are cast to byte because datab[2] is a signed byte; 0xF9, for
                // example, compares as -7.
                switch (datab[2]) {
                    case (byte) (0x5d):
                        // For 0x5D only success is reported; a non-zero status raises no callback.
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "已停止");
                        }
                        break;
                    // Answers setDualSection.
                    case (byte) (0xf9):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "设置成功");
                        } else {
                            generalCallback.callback(false, "设置失败");
                        }
                        break;
                    // Answers selectTag (0x4B) and selectTagFast (0x6B).
                    case (byte) (0x4b):
                    case (byte) (0x6b):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, "选择标签成功");
                            }

                        } else {
                            // A failed select flips selecting; right after selectTag set it true,
                            // this leaves it false.
                            selecting = !selecting;
                            generalCallback.callback(false, "操作标签" + errorMessage(datab[4]));
                        }

                        break;
                    // Answers setProtocol with the five data bytes after the status, unsigned and
                    // comma-joined: bytes 01 00 02 00 03 give 1,0,2,0,3.
                    case (byte) (0x88):

                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, String.valueOf(datab[5] & 0xff) +
                                    "," + String.valueOf(datab[6] & 0xff) + "," + String.valueOf(datab[7] & 0xff) +
                                    "," + String.valueOf(datab[8] & 0xff) + "," + String.valueOf(datab[9] & 0xff));
                        } else {
                            generalCallback.callback(false, "失败");
                        }

                        break;
                    // Answers setProtocolOption with four unsigned bytes in the same format.
                    case (byte) (0x8a):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, String.valueOf(datab[5] & 0xff) + "," + (datab[6] & 0xff)
                                    + "," + (datab[7] & 0xff) + "," + (datab[8] & 0xff));
                        } else {
                            generalCallback.callback(false, "失败");
                        }
                        break;

                    // Answers setSelectMask (0x87) and setQueryParams (0x89).
                    case (byte) (0x87):
                    case (byte) (0x89):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "成功");
                        } else {
                            generalCallback.callback(false, "失败");
                        }

                        break;
                    // Answers setPollingSettings.
                    case (byte) (0x16):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "占空比设置成功");
                        } else {
                            generalCallback.callback(false, "占空比设置失败");
                        }

                        break;
                    // Answers getPollingSettings with two two-byte fields at offsets 5-6 and 7-8.
                    // They are read from responseBuffer, which holds the same frame as datab.
                    case (byte) (0x17):

                        if (datab[4] == (byte) (0x00)) {
                            byte[] work_time = new byte[2];
                            byte[] dormancy_time = new byte[2];
                            System.arraycopy(responseBuffer, 5, work_time, 0, 2);

                            System.arraycopy(responseBuffer, 7, dormancy_time, 0, 2);

                            generalCallback.callback(true, String.valueOf(ByteUtils.bytesToInt(work_time, 2)) +
                                    "," + String.valueOf(ByteUtils.bytesToInt(dormancy_time, 2)));
                        } else {
                            generalCallback.callback(false, "占空比获取失败");
                        }

                        break;
                    // Answers setAntennaPower; a failure gets errorMessage text.
                    case (byte) (0x04):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, " 设置天线功率成功");
                            }
                        } else {
                            generalCallback.callback(false, "设置天线" + errorMessage(datab[4]));
                        }
                        break;
                    // Answers queryOptions, reporting byte 5 as an unsigned number.
                    case (byte) (0x1f):

                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "盘点模式:" + String.valueOf(datab[5] & 0xff));
                        } else {
                            generalCallback.callback(false, "盘点模式获取失败");
                        }

                        break;


                    // Answers queryConfig.
                    case (byte) (0x21):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "盘点返回数据设置成功");
                        } else {
                            generalCallback.callback(false, "盘点返回数据设置失败");
                        }
                        break;

                    // Answers queryState, reporting byte 5 as an unsigned number.
                    case (byte) (0x22):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "盘点返回数据:" + String.valueOf(datab[5] & 0xff));
                        } else {
                            generalCallback.callback(false, "盘点返回数据获取失败");
                        }
                        break;

                    // Answers getFrequency. The data length counts the status byte plus four bytes
                    // per entry, so (length - 1) / 4 entries are read. A length of 9 gives 2
                    // entries at offsets 5 and 9, and leftover bytes are ignored.
                    case (byte) (0x1c):

                        if (datab[4] == (byte) (0x00)) {
                            String buf = "";


                            int datalen = ByteUtils.byteToUnsignedInt(datab[3]);
                            int num = (datalen - 1) / 4;
                            for (int i = 0; i < num; i++) {
                                byte[] t1 = new byte[2];
                                byte[] t2 = new byte[2];

                                System.arraycopy(datab, 5 + i * 4, t1, 0, 2);


                                System.arraycopy(datab, 7 + i * 4, t2, 0, 2);


                                String T1 = String.valueOf(ByteUtils.bytesToInt(t1, 2));
                                String T2 = String.format(Locale.ROOT, "%03d", ByteUtils.bytesToInt(t2, 2));

                                // The two values of an entry are printed run together with no
                                // separator, then a comma. 912 and 500 give "912500,", the same
                                // split that setFrequencyPoints uses to encode 912500. The second
                                // value is padded to three digits, so 912 and 5 give "912005,".
                                buf += T1 + T2 + ",";
                            }

                            generalCallback.callback(true, buf);
                        } else {
                            generalCallback.callback(false, "频点获取失败");
                        }
                        break;
                    // Answers restart.
                    case (byte) (0x03):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, "重启成功");
                            }
                        } else {
                            generalCallback.callback(false, "重启" + errorMessage(datab[4]));
                        }


                        break;

                    // Answers getMultiFrequency. Byte 5 selects a region label, and values other
                    // than 0, 1, 4, 5 and 6 raise no callback.
                    case (byte) (0x07):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                switch (datab[5]) {
                                    case 0:
                                        generalCallback.callback(true, "地域索引：CHINA-2");
                                        break;
                                    case 1:
                                        generalCallback.callback(true, "地域索引：FCC");
                                        break;
                                    case 4:
                                        generalCallback.callback(true, "地域索引：ETSI");
                                        break;
                                    case 5:
                                        generalCallback.callback(true, "地域索引：CHINA-1");
                                        break;
                                    case 6:
                                        generalCallback.callback(true, "地域索引：自定义");
                                        break;
                                }
                            }

                        } else {
                            generalCallback.callback(false, "读取射频工作频率" + errorMessage(datab[4]));
                        }


                        break;

                    // Answers setMultiFrequency.
                    case (byte) (0x06):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, " 设置射频工作频率成功");
                            }

                        } else {
                            generalCallback.callback(false, "设置射频工作频率" + errorMessage(datab[4]));

                        }

                        break;

                    // Both command bytes share one pair of messages.
                    case (byte) (0x08):
                    case (byte) (0x09):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, " 天线操作成功");
                            }


                        } else {
                            generalCallback.callback(false, "天线操作" + errorMessage(datab[4]));

                        }

                        break;
                    // Module info: ASCII fields of 32 bytes at offset 5, 32 at offset 37 and 20 at
                    // offset 69, each with its trailing zeros trimmed. The frame must therefore
                    // hold at least 89 bytes, or the copy throws on the reader thread.
                    case (byte) (0x01): {
                        if (datab[4] == (byte) (0x00)) {
                            byte[] HardVer = new byte[32];
                            System.arraycopy(datab, 5, HardVer, 0, 32);


                            byte[] FirmVer = new byte[32];
                            System.arraycopy(datab, 37, FirmVer, 0, 32);
                            byte[] SN_code = new byte[20];
                            System.arraycopy(datab, 69, SN_code, 0, 20);
                            byte[] MAC = new byte[6];

                            String hard = new String(ByteUtils.trimTrailingZeros(HardVer),
                                    StandardCharsets.US_ASCII);

                            String firm = new String(ByteUtils.trimTrailingZeros(FirmVer),
                                    StandardCharsets.US_ASCII);
                            String sn_code = new String(ByteUtils.trimTrailingZeros(SN_code),
                                    StandardCharsets.US_ASCII);

                            generalCallback.callback(true, "HardVer:" + hard + ",FirmVer:" + firm + ",SN_code:" + sn_code + ",MAC:" + ByteUtils.bytesToHex(MAC));
                        } else {
                            generalCallback.callback(false, "读取模块INFO" + errorMessage(datab[4]));
                        }
                    }


                    break;


                    // Answers setIdleTime, reporting the two bytes at offsets 5-6 as a number
                    // converted by ByteUtils.bytesToInt.
                    case (byte) (0xe6):
                        if (datab[4] == (byte) (0x00)) {
                            byte[] power = new byte[2];
                            System.arraycopy(datab, 5, power, 0, 2);


                            generalCallback.callback(true, String.valueOf(ByteUtils.bytesToInt(power, 2)));
                        } else {
                            generalCallback.callback(false, "回波损耗获取失败");
                        }
                        break;

                    case (byte) (0x12):
                        if (generalCallback != null) {
                            // Only status 0 is success; codes outside 0-5 are shown as hex.
                            generalCallback.callback(datab[4] == (byte) (0x00), " 固件" + firmwareStatusText(datab[4]));
                        }

                        break;

                    // Answers getDutyCycle, which sends 0x14. Byte 5 is shown as a signed value
                    // with the temperature label, and a non-zero status raises no callback.
                    case (byte) (0x14):


                        if (datab[4] == (byte) (0x00)) {
                            byte temp = datab[5];
                            if (generalCallback != null) {
                                generalCallback.callback(true, "获取温度:" + String.valueOf(temp));
                            }
                        }


                        break;

                    // Answers setProtoMask and getProtoMask. Byte 5 tells them apart: 1 for a set
                    // result, 2 for a read whose value is byte 6, printed signed.
                    case (byte) (0x0b): {
                        switch (datab[5]) {
                            case (byte) (0x01):
                                if (datab[4] == (byte) (0x00)) {
                                    if (generalCallback != null) {
                                        generalCallback.callback(true, "协议掩码设置成功");
                                    }
                                } else {
                                    generalCallback.callback(false, "协议掩码设置失败");

                                }
                                break;
                            case (byte) (0x02): {
                                if (datab[4] == (byte) (0x00)) {
                                    generalCallback.callback(true, "" + datab[6]);
                                } else {
                                    generalCallback.callback(false, "协议掩码获取失败");

                                }
                            }
                            break;
                            default:
                                break;

                        }


                    }
                    break;


                    // Link parameters: byte 5 selects the protocol family (0 or 2) and byte 6 the
                    // mode index. Combinations not listed raise no callback.
                    case (byte) (0x84):
                        if (datab[4] == (byte) (0x00)) {
                            byte ret = 0x00;
                            switch (datab[5]) {
                                case (byte) (0x00): {
                                    ret = datab[6];
                                    switch (ret) {
                                        case (byte) (0x00):
                                            generalCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:160 KHz, FM0，Tari = 12.5 us");
                                            break;

                                        case (byte) (0x01):
                                            generalCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:160 Khz Miller8，Tari = 12.5 us");
                                            break;

                                        case (byte) (0x02):
                                            generalCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:250 Khz FM0，Tari = 12.5 us");
                                            break;

                                        case (byte) (0x03):
                                            generalCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:320 Khz Miller4，Tari = 6.25 us");
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                break;

                                case (byte) (0x02): {
                                    ret = datab[6];
                                    switch (ret) {
                                        case (byte) (0x00):
                                            generalCallback.callback(true, "协议代码：GJB 7737.1链路模式索引:160KHz,FM0，Tari=6.25us");
                                            break;
                                        case (byte) (0x01):
                                            generalCallback.callback(true, "协议代码：GJB 7737.1链路模式索引:320KHz,Miller4，Tari=12.5us");
                                            break;
                                        default:
                                            break;
                                    }

                                }
                                break;

                                default:
                                    break;

                            }
                        } else {
                            generalCallback.callback(false, "获取链路参数" + errorMessage(datab[4]));

                        }

                        break;

                    // Byte 5 names the protocol that was set; values other than 0, 1 and 2 raise
                    // no callback.
                    case (byte) (0x83):
                        if (datab[4] == (byte) (0x00)) {
                            switch (datab[5]) {
                                case 0:
                                    generalCallback.callback(true, "设置成功，协议代码：ISO 18000-63");
                                    break;
                                case 1:
                                    generalCallback.callback(true, "设置成功，协议代码：GB/T 29768");
                                    break;
                                case 2:
                                    generalCallback.callback(true, "设置成功，协议代码：GJB 7377.1");
                                    break;
                            }
                        } else {
                            generalCallback.callback(false, "设置链路参数" + errorMessage(datab[4]));
                        }


                        break;
                    // The failure text says the module rejected the value.
                    case (byte) (0x13):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, " 温度设置成功");
                            }
                        } else {
                            generalCallback.callback(false, "温度设置失败，模块不支持该值");
                        }
                        break;

                    // Log replies branch on the status itself: 0x00 carries data, 0xFF means no
                    // more entries, 0x01 a bad parameter. All three call back with success true.
                    case (byte) (0xdd):
                        switch (datab[4]) {
                            case (byte) (0x00):
                                if (null != generalCallback) {
                                    // Byte 5 gives the number of log bytes that follow from offset
                                    // 6 and is used directly as the array size.
                                    byte[] log = new byte[datab[5]];

                                    System.arraycopy(datab, 6, log, 0, log.length);

                                    generalCallback.callback(true, " 日志" + ByteUtils.bytesToHex(log));
                                }
                                break;
                            case (byte) (0xff):
                                if (null != generalCallback) {
                                    generalCallback.callback(true, " 日志没有更多日志数据了");
                                }
                                break;
                            case (byte) (0x01):
                                if (null != generalCallback) {
                                    generalCallback.callback(true, " 日志参数值错误或越界");
                                }
                                break;
                            default:
                                break;

                        }
                        break;
                    // Answers setFrequencyPoints.
                    case (byte) (0x1b):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "频点设置成功");
                        } else {
                            generalCallback.callback(false, "频点设置失败");
                        }
                        break;
                    // Answers queryDualSection with six unsigned bytes at offsets 5-10, the same
                    // count that setDualSection sends.
                    case (byte) (0xfa):

                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, String.valueOf(datab[5] & 0xff) +
                                    "," + String.valueOf(datab[6] & 0xff) + "," + String.valueOf(datab[7] & 0xff) +
                                    "," + String.valueOf(datab[8] & 0xff) + "," + String.valueOf(datab[9] & 0xff) +
                                    "," + String.valueOf(datab[10] & 0xff));
                        } else {
                            generalCallback.callback(false, "获取失败");
                        }
                        break;

                    // Answers setWorkMode.
                    case (byte) (0x1d):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "设置成功");
                        } else {
                            generalCallback.callback(false, "设置失败");
                        }
                        break;
                    // Answers getAntennaPower. Byte 5 is taken as a signed value, which covers
                    // setAntennaPower's 10-33 range.
                    case (byte) (0x05):

                        if (datab[4] == (byte) (0x00)) {
                            int power = datab[5];
                            if (generalCallback != null) {
                                generalCallback.callback(true, "功率为:" + power);
                            }
                        } else {
                            generalCallback.callback(false, "获取天线功率" + errorMessage(datab[4]));
                        }
                        break;
                    // Saving parameters and restoring factory settings both use errorMessage for
                    // their failure text.
                    case (byte) (0x0e):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, "保存参数成功");
                            }
                        } else {
                            generalCallback.callback(false, "保存参数" + errorMessage(datab[4]));
                        }
                        break;
                    case (byte) (0x0f):
                        if (datab[4] == (byte) (0x00)) {
                            if (generalCallback != null) {
                                generalCallback.callback(true, "恢复出厂设置成功");

                            }
                        } else {
                            generalCallback.callback(false, "恢复出厂设置" + errorMessage(datab[4]));

                        }
                        break;
                    case (byte) (0x10):
                        if (datab[4] == (byte) (0x00)) {
                            generalCallback.callback(true, "盘点占空比设置成功");
                        } else {
                            generalCallback.callback(false, "设置盘点占空比" + errorMessage(datab[4]));
                        }
                        break;
                    // Byte 5 is a count, shown signed; bytes 6-9 form a big-endian 32-bit delay.
                    // Example: 00 00 01 F4 gives 256 + 244 = 500 ms.
                    case (byte) (0x11):
                        if (datab[4] == (byte) (0x00)) {
                            int t1 = datab[6] & 0xff;
                            int t2 = datab[7] & 0xff;
                            int t3 = datab[8] & 0xff;
                            int t4 = datab[9] & 0xff;
                            int time = (t1 << 24) + (t2 << 16) + (t3 << 8) + t4;

                            if (generalCallback != null) {
                                generalCallback.callback(true, "盘点轮空间隔次数:" + datab[5] + "\r\n盘点轮空延时:" + time + "ms");
                            }
                        } else {
                            generalCallback.callback(false, "获取盘点占空比" + errorMessage(datab[4]));
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Maps the status byte of a firmware reply for codes 0-5. Any other code gives its hex value.
     */
    private String firmwareStatusText(byte code) {
        String msg = "状态异常码：" + ByteUtils.byteToHex(code);
        switch (code) {
            case 0:
                msg = "固件升级成功";
                break;
            case 1:
                msg = "固件太大";
                break;
            case 2:
                msg = "固件写入错误";
                break;
            case 3:
                msg = "传输已取消";
                break;
            case 4:
                msg = "传输数据丢失";
                break;
            case 5:
                msg = "固件接收失败";
                break;
        }
        return msg;
    }


    /*
     *   byte数据转16进制
     * */
    public static String toHex(byte b) {
        // Returns two lowercase hex digits. Masking with 0xFF keeps a negative byte from
        // sign-extending, so (byte) 0x0A gives 0a and (byte) 0xEB gives eb.
        String result = Integer.toHexString(b & 0xFF);
        if (result.length() < 2) {
            result = '0' + result;
        }
        return result;
    }

    /**
     * XORs every byte into the first. An empty array throws, and each call writes a log line.
     */
    public static byte xorChecksum(byte[] datas) {
        byte temp = datas[0];
        for (int i = 1; i < datas.length; i++) {

            temp = (byte) (datas[i] ^ temp);
        }
        AppLog.log("校验", "getXor: " + toHex(temp));
        return temp;
    }

    /*
     *   盘点
     * */
    public void startInventory(int InvType, int InvParam, RFID_Callbacklistener rfid_callbacklistener) {
        // Switches to inventory handling first, so the first record goes to handleInventory, then
        // stores the listener. InvType 0 sends sub-type 00 with InvParam as 8 hex digits. InvType
        // 1 sends sub-type 03 with a zero parameter, and other types send nothing.
        resetToTagMode();

        rfidCallback = rfid_callbacklistener;
        // Example: InvParam 100 is 64 in hex and is padded to 00000064, giving BD003C050000000064
        // before the checksum. A negative value already has 8 digits and falls to the default.
        String InvData = Integer.toHexString(InvParam);
        if (InvType == 0x00) {
            switch (InvData.length()) {
                case 1:
                    InvData = "0000000" + InvData;
                    break;
                case 2:
                    InvData = "000000" + InvData;
                    break;
                case 3:
                    InvData = "00000" + InvData;
                    break;
                case 4:
                    InvData = "0000" + InvData;
                    break;
                case 5:
                    InvData = "000" + InvData;
                    break;
                case 6:
                    InvData = "00" + InvData;
                    break;
                case 7:
                    InvData = "0" + InvData;
                    break;
                default:
                    break;
            }
            String INVENTORY = "BD003C0500" + InvData;
            sendHex(INVENTORY);
        } else if (InvType == 0x01) {
            String INVENTORY = "BD003C050300000000";
            sendHex(INVENTORY);
        }

    }

    //停止盘点
    public synchronized void stopInventory() {
        // The set*Mode calls run for their side effects: they clear responseBuffer, tagIds and
        // pendingCmds. The mode ends as INVENTORY, so frames still arriving after the stop go to
        // handleInventory. The parser is reset, so a partly received frame is dropped. It holds the
        // lock that parseStream runs under, so no frame is half handled meanwhile.
        resetResponse();
        setReadMode();
        setWriteMode();
        setLockMode();
        resetToTagMode();
        frameBytes.clear();
        parseState = 1;
        mode = Mode.INVENTORY;
        String STOP = "BD003D00";
        sendHex(STOP);
    }

    /*
     *   选择标签
     * */
    public void selectTag(String UII, int Mask, CallbackListener callbackListener) {
        // Builds select command 0x4B after switching to SETTING mode. The data length is the UII
        // bytes + 3, followed by 00, the mask byte, the UII bit count and the UII. Example: UII
        // E2003412 is 4 bytes, so the bit count is 32 (20) and the length 7 (07); with Mask 1 this
        // gives BD004B07000120E2003412.
        resetResponse();
        selecting = true;
        generalCallback = callbackListener;
        // A UII of 0 or 1 hex characters gives len 0, which is the only case that leaves the UII
        // off.
        int len = UII.length() / 2 * 8;
        String lens;
        if (Integer.toHexString(len).length() == 1) {
            lens = "0" + Integer.toHexString(len);
        } else {
            lens = Integer.toHexString(len);
        }
        String all_len = Integer.toHexString(UII.length() / 2 + 3);
        if (all_len.length() == 1) {
            all_len = "0" + all_len;
        }
        String mask = Integer.toHexString(Mask);
        if (mask.length() == 1) {
            mask = "0" + mask;
        }
        //判断长度如果长度为0则不发UII
        if (len == 0) {
            String selectmask = "BD004B" + all_len + "00" + mask + lens;
            sendHex(selectmask);
        } else {
            String selectmask = "BD004B" + all_len + "00" + mask + lens + UII;
            sendHex(selectmask);
        }

    }

    /*
     *   读取标签
     * */
    public void readTag(String AccPwd, int MemBank, int WordPtr, int WordCount, Read_Callbacklistener read_callbacklistener) {
        // Sends read command 0x3E. The fixed length 09 assumes AccPwd is 8 hex digits, since the
        // data is 00, 4 password bytes, the bank, 2 pointer bytes and the count. The listener goes
        // to the static readCallback and the reply to handleReadResponse.
        readCallback = read_callbacklistener;
        setReadMode();
        String wordptr = Integer.toHexString(WordPtr);
        String MemBank1 = "";
        // Banks 0-2 map to 00, 10 and 20. Bank 3 and up become 3 followed by the offset from 3, so
        // 5 gives 32, and a negative value leaves the field empty.
        if (MemBank == 0) {
            MemBank1 = "00";
        } else if (MemBank == 1) {
            MemBank1 = "10";
        } else if (MemBank == 2) {
            MemBank1 = "20";
        } else if (MemBank >= 3) {
            MemBank1 = "3" + Integer.toHexString(MemBank - 3);
        }
        // The word pointer is padded to four hex digits and the count to two; larger values
        // produce longer fields.
        for (int i = wordptr.length(); i < 4; i++) {
            wordptr = "0" + wordptr;
        }
        String wordcount = Integer.toHexString(WordCount);
        if (wordcount.length() == 1) {
            wordcount = "0" + wordcount;
        }
        String READ_TAG = "BD003E0900" + AccPwd + MemBank1 + wordptr + wordcount;
        sendHex(READ_TAG);
    }

    /*
     *   写标签数据
     * */
    public void writeTag(String AccPwd, int MemBank, int WordPtr, int WordCount, String Data, CallbackListener callbackListener) {
        // Write command 0x3F. The length is the data bytes + 9 fixed bytes (00, the password,
        // bank, pointer and count). The listener is stored before the check, so a rejected call
        // still reports to it.
        setWriteMode();

        generalCallback = callbackListener;

        Data = ByteUtils.removeSpaces(Data);

        // Example: Data 11112222 is 4 bytes, so len is 13 (0d).
        int len = Data.length() / 2 + 9;
        String lens;
        if (Integer.toHexString(len).length() == 1) {
            lens = "0" + Integer.toHexString(len);
        } else {
            lens = Integer.toHexString(len);
        }
        String MemBank1 = "";
        if (MemBank == 0) {
            MemBank1 = "00";
        } else if (MemBank == 1) {
            MemBank1 = "10";
        } else if (MemBank == 2) {
            MemBank1 = "20";
        } else if (MemBank >= 3) {
            MemBank1 = "3" + Integer.toHexString(MemBank - 3);
        }
        String wordptr = Integer.toHexString(WordPtr);
        for (int i = wordptr.length(); i < 4; i++) {
            wordptr = "0" + wordptr;
        }
        String wordcount = Integer.toHexString(WordCount);
        if (wordcount.length() == 1) {
            wordcount = "0" + wordcount;
        }
        String WriteComd = "BD003F" + lens + "00" + AccPwd + MemBank1 + wordptr + wordcount + Data;
        // The built string must come to len + 4 bytes, the 4 being the header, byte 1, the command
        // and the length byte. In the example with an 8-digit password, 10 + 8 + 2 + 4 + 2 + 8 =
        // 34 hex digits = 17 bytes = 13 + 4, so it is sent. A password of any other length fails
        // here and nothing is sent.
        if (len + 4 != WriteComd.length() / 2) {
            generalCallback.callback(false, "写入参数传入错误");
            AppLog.log("ContentValues", "HSURM_WRITEISO_TAG: " + WriteComd + "len+4=" + (len) + "WriteComd.length() = " + WriteComd.length());
        } else {
            sendHex(WriteComd);
        }
    }

    /*
     *   锁定解锁
     * */
    public void lockTag(String AccPwd, int Area, int Cfg, int Action, CallbackListener callbackListener) {
        // Lock command 0x41 with a fixed data length of 07; the area uses the same mapping as
        // readTag's bank.
        setLockMode();
        generalCallback = callbackListener;
        String area = "";
        if (Area == 0) {
            area = "00";
        } else if (Area == 1) {
            area = "10";
        } else if (Area == 2) {
            area = "20";
        } else if (Area >= 3) {
            area = "3" + Integer.toHexString(Area - 3);
        }
        String cfg = "";
        // Cfg must be 0 or 1; anything else leaves cfg empty, and the check below rejects the
        // call.
        if (Cfg == 0x00) {
            cfg = "00";
        } else if (Cfg == 0x01) {
            cfg = "01";
        }

        String action = Integer.toHexString(Action);
        if (action.length() == 1) {
            action = "0" + action;
        }
        String lock_cmd = "BD004107" + AccPwd + area + cfg + action;
        // 11 bytes = 4 header bytes + 4 password bytes + area, cfg and action, so AccPwd must be 8
        // hex digits.
        if (lock_cmd.length() / 2 != 11 || TextUtils.isEmpty(cfg) || TextUtils.isEmpty(action) || TextUtils.isEmpty(area)) {
            generalCallback.callback(false, "锁定解锁失败");
        } else {
            sendHex(lock_cmd);
        }
    }

    /*
     *   灭活
     * */

    public void killTag(String killpassword, CallbackListener callbacklistener) {
        // Kill command 0x42. 4 header bytes + 4 password bytes make the required 8, so
        // killpassword must be 8 hex digits; otherwise the listener hears failure and nothing is
        // sent.
        setLockMode();
        generalCallback = callbacklistener;
        String kill_cmd = "BD004204" + killpassword;
        if (kill_cmd.length() / 2 != 8) {
            generalCallback.callback(false, "灭活失败");
        } else {
            sendHex(kill_cmd);
        }


    }

    /**
     * Sends command 0x20 with one byte. It changes neither the mode nor the listener, so the reply
     * goes to whichever handler the last command selected.
     */
    public void setInventoryCount(int quantity) {
        String quantityStr = ByteUtils.toPaddedHex(quantity, 1);
        String cmd = "BD002001" + quantityStr;
        sendHex(cmd);
    }

    /**
     * Sends 0x21 with flag, address and length bytes; the reply reaches the 0x21 case of
     * handleSettingResponse.
     */
    public void queryConfig(int flag, int addr, int len, CallbackListener callbackListener) {
        resetResponse();
        generalCallback = callbackListener;

        String flagStr = ByteUtils.toPaddedHex(flag, 1);
        String addrStr = ByteUtils.toPaddedHex(addr, 1);
        String lenStr = ByteUtils.toPaddedHex(len, 1);
        String cmd = "BD002103" + flagStr + addrStr + lenStr;
        sendHex(cmd);
    }

    /**
     * Sends 0x22 with no data; byte 5 of the reply is reported.
     */
    public void queryState(CallbackListener callbackListener) {

        resetResponse();
        generalCallback = callbackListener;
        String cmd = "BD002200";
        sendHex(cmd);
    }

    /**
     * Puts the reader in upgrade mode: updating makes ReadThread pass raw bytes to the UpdateTask,
     * whose packets go out through sendBytes without a checksum. Success or failure clears
     * updating and reports through generalCallback. updating is set before updateTask is assigned,
     * so bytes arriving in between are dropped.
     */
    public void upgradeFirmware(String name, String path, CallbackListener callbackListener) {
        updating = true;
        generalCallback = callbackListener;
        updateTask = new UpdateTask.Builder().setContext(null).setName(
                name).setPath(
                path).setExtra(
                "").setListener(new UpdateListener() {
            @Override
            public void onSend(byte[] bytes) {
                sendBytes(bytes);
            }

            @Override
            public void onProgress(int size, int index) {

            }

            @Override
            public void onSuccess() {
                // With updating cleared, ReadThread parses frames again from its next chunk.
                updating = false;

                AppLog.log("ContentValues", "onSuccess: success");
                generalCallback.callback(true, "升级成功");
            }

            @Override
            public void onFailure(String str) {
                updating = false;
                generalCallback.callback(false, "升级失败");
            }
        }).build();
        updateTask.start();
    }

    /**
     * Sends 0xE6 with one byte; the reply reaches the 0xE6 case.
     */
    public void setIdleTime(int time, CallbackListener callbackListener) {


        this.generalCallback = callbackListener;
        resetResponse();

        String times = Integer.toHexString(time);
        if (times.length() == 1) {
            times = "0" + times;
        }


        String cmd = "BD00E601" + times;
        sendHex(cmd);
    }

    /**
     * 设置双频
     */
    public void setDualSection(int sec1_start, int sec1_end, int sec1_value, int sec2_start, int sec2_end, int sec2_value, CallbackListener callbackListener) {
        // Sends 0xF9 with six one-byte fields in argument order, each as two hex digits. Values
        // must stay within 0-255 to match the length byte 06.
        this.generalCallback = callbackListener;
        resetResponse();

        String sec1_starts = Integer.toHexString(sec1_start);
        if (sec1_starts.length() == 1) {
            sec1_starts = "0" + sec1_starts;
        }

        String sec1_ends = Integer.toHexString(sec1_end);
        if (sec1_ends.length() == 1) {
            sec1_ends = "0" + sec1_ends;
        }

        String sec1_values = Integer.toHexString(sec1_value);
        if (sec1_values.length() == 1) {
            sec1_values = "0" + sec1_values;
        }


        String sec2_starts = Integer.toHexString(sec2_start);
        if (sec2_starts.length() == 1) {
            sec2_starts = "0" + sec2_starts;
        }

        String sec2_ends = Integer.toHexString(sec2_end);
        if (sec2_ends.length() == 1) {
            sec2_ends = "0" + sec2_ends;
        }

        String sec2_values = Integer.toHexString(sec2_value);
        if (sec2_values.length() == 1) {
            sec2_values = "0" + sec2_values;
        }


        String dual_frequency = "BD00F906" + sec1_starts + sec1_ends + sec1_values + sec2_starts + sec2_ends + sec2_values;
        sendHex(dual_frequency);
    }

    /**
     * 查询双频
     */
    public void queryDualSection(CallbackListener callbackListener) {
        // Sends 0xFA with no data; the reply carries six values.
        this.generalCallback = callbackListener;
        resetResponse();
        String GET_FREQUENCY = "BD00FA00";

        sendHex(GET_FREQUENCY);
    }

    /**
     * 设置工作模式
     */
    public void setWorkMode(int mode, CallbackListener callbackListener) {
        // Sends 0x1D with one byte. The parameter shadows the mode field here, so it only feeds
        // the command, while resetResponse still sets the field to SETTING.
        this.generalCallback = callbackListener;
        resetResponse();
        String temp = Integer.toHexString(mode);
        if (temp.length() == 1) {
            temp = "0" + temp;
        }

        String cmd = "BD001D01" + temp;
        sendHex(cmd);
    }

    /**
     * 配置选项
     */
    public void queryOptions(CallbackListener callbackListener) {
        // Sends 0x1F with no data.
        this.generalCallback = callbackListener;
        resetResponse();
        String cmd = "BD001F00";
        sendHex(cmd);
    }

    /**
     * 设置选择掩码
     */
    public void setSelectMask(int Protocal, int Target, int Truncate, int Action, int MemBank, int Pointer, String Mask, CallbackListener callbackListener) {
        // Sends 0x87. len starts at 8 for the fixed fields before the mask and grows by one per
        // two mask hex digits, while the mask length field counts bits. Example: Mask E200 gives
        // 16 bits and len 10. An empty or null Mask sends a zero bit count and no mask.
        this.generalCallback = callbackListener;
        resetResponse();
        String protocalStr = ByteUtils.toPaddedHex(Protocal, 1);
        String targetStr = ByteUtils.toPaddedHex(Target, 1);
        String truncateStr = ByteUtils.toPaddedHex(Truncate, 1);

        String actionStr = ByteUtils.toPaddedHex(Action, 1);
        String memBankStr = ByteUtils.toPaddedHex(MemBank, 1);
        String pointerStr = ByteUtils.toPaddedHex(Pointer, 2);
        int len = 8;
        String maskLenStr;
        if (TextUtils.isEmpty(Mask)) {
            maskLenStr = "00";
            Mask = "";
        } else {
            int maskLen = Mask.length() * 4;
            maskLenStr = ByteUtils.toPaddedHex(maskLen, 1);
            len += Mask.length() / 2;
        }
        String lenHex = ByteUtils.toPaddedHex(len, 1);
        String cmd = "BD0087" + lenHex + protocalStr
                + targetStr + truncateStr + actionStr
                + memBankStr + pointerStr + maskLenStr + Mask;
        sendHex(cmd);
    }

    /**
     * 设置选择协议
     */
    public void setProtocol(int Protocal, CallbackListener callbackListener) {
        // Sends 0x88 with one protocol byte.
        this.generalCallback = callbackListener;
        resetResponse();
        String protocalStr = ByteUtils.toPaddedHex(Protocal, 1);
        String cmd = "BD008801" + protocalStr;
        sendHex(cmd);
    }

    /**
     * 设置查询
     */
    public void setQueryParams(int Protocal, int Sel, int Session, int Target, CallbackListener callbackListener) {
        // Sends 0x89 with Protocal, Sel, Session and Target bytes, giving a data length of 04.
        this.generalCallback = callbackListener;
        resetResponse();
        String protocalStr = ByteUtils.toPaddedHex(Protocal, 1);
        String selStr = ByteUtils.toPaddedHex(Sel, 1);
        String sessionStr = ByteUtils.toPaddedHex(Session, 1);
        String targetStr = ByteUtils.toPaddedHex(Target, 1);
        String cmd = "BD008904" + protocalStr + selStr + sessionStr + targetStr;
        sendHex(cmd);
    }

    /**
     * 设置协议选项
     */
    public void setProtocolOption(int Protocal, CallbackListener callbackListener) {
        // Sends 0x8A with one protocol byte.
        this.generalCallback = callbackListener;
        resetResponse();
        String protocalStr = ByteUtils.toPaddedHex(Protocal, 1);
        String cmd = "BD008A01" + protocalStr;
        sendHex(cmd);
    }


    /**
     * 设置重启
     */
    public void restart(CallbackListener callbackListener) {
        // Sends 0x03 with no data; the reply reaches the 0x03 case.
        this.generalCallback = callbackListener;
        resetResponse();
        String cmd = "BD000300";
        sendHex(cmd);
    }


    /**
     * 设置占空比
     */

    public void setPollingSettings(int Inv_num, int Inv_time, boolean save, CallbackListener callbackListener) {
        // Sends 0x16: two 4-hex-digit fields and a save flag (01 or 00), five data bytes in all.
        // Example: Inv_num 10 and Inv_time 100 give 000a and 0064.
        this.generalCallback = callbackListener;
        resetResponse();

        String numHex = Integer.toHexString(Inv_num);
        int length = numHex.length();
        switch (length) {

            case 1:
                numHex = "000" + numHex;
                break;
            case 2:
                numHex = "00" + numHex;
                break;
            case 3:
                numHex = "0" + numHex;
                break;
            default:
                break;
        }

        String timeHex = Integer.toHexString(Inv_time);
        int length1 = timeHex.length();
        switch (length1) {
            case 1:
                timeHex = "000" + timeHex;
                break;
            case 2:
                timeHex = "00" + timeHex;
                break;
            case 3:
                timeHex = "0" + timeHex;
                break;

        }

        String saveFlag;
        if (save) {
            saveFlag = "01";
        } else {
            saveFlag = "00";
        }
        String cmd = "BD001605" + numHex + timeHex + saveFlag;
        sendHex(cmd);
    }

    /*
     *   获取占空比
     */
    public void getPollingSettings(CallbackListener callbackListener) {
        // Sends 0x17; the reply carries two two-byte fields.
        this.generalCallback = callbackListener;
        resetResponse();
        String cmd = "BD001700";
        sendHex(cmd);
    }


    //设置协议掩码
    public void setProtoMask(int Proto_MAsk, CallbackListener callbackListener) {
        // Sends 0x0B with sub-code 01 and the mask byte.
        generalCallback = callbackListener;
        resetResponse();
        String b1 = Integer.toHexString(Proto_MAsk);
        if (b1.length() == 1) {
            b1 = "0" + b1;
        }
        String Set_Get_Proto_Mask_0 = "BD000B0201" + b1;

        sendHex(Set_Get_Proto_Mask_0);
    }

    //获取协议掩码
    public void getProtoMask(CallbackListener callbackListener) {
        // Sends 0x0B with sub-code 02 alone; the 0x0B case reads the value from byte 6.
        resetResponse();
        this.generalCallback = callbackListener;
        String Set_Get_Proto_Mask_1 = "BD000B0102";

        sendHex(Set_Get_Proto_Mask_1);
    }

    /*
     *   盘点
     * */
    public void startInventoryFast(int InvType, int InvParam, RFID_Callbacklistener rfid_callbacklistener) {
        // Same flow as startInventory, with command 0x5C. InvType 0 sends sub-type 00 and InvType
        // 1 sends 01, both with InvParam as 8 hex digits. InvType 2 sends 03 with a zero
        // parameter, and other types send nothing.
        resetToTagMode();

        this.rfidCallback = rfid_callbacklistener;
        String InvData = Integer.toHexString(InvParam);
        if (InvType == 0x00) {
            switch (InvData.length()) {
                case 1:
                    InvData = "0000000" + InvData;
                    break;
                case 2:
                    InvData = "000000" + InvData;
                    break;
                case 3:
                    InvData = "00000" + InvData;
                    break;
                case 4:
                    InvData = "0000" + InvData;
                    break;
                case 5:
                    InvData = "000" + InvData;
                    break;
                case 6:
                    InvData = "00" + InvData;
                    break;
                case 7:
                    InvData = "0" + InvData;
                    break;
                default:
                    break;
            }
            String INVENTORY = "BD005C0500" + InvData;
            sendHex(INVENTORY);
        } else if (InvType == 0x01) {
            switch (InvData.length()) {
                case 1:
                    InvData = "0000000" + InvData;
                    break;
                case 2:
                    InvData = "000000" + InvData;
                    break;
                case 3:
                    InvData = "00000" + InvData;
                    break;
                case 4:
                    InvData = "0000" + InvData;
                    break;
                case 5:
                    InvData = "000" + InvData;
                    break;
                case 6:
                    InvData = "00" + InvData;
                    break;
                case 7:
                    InvData = "0" + InvData;
                    break;
                default:
                    break;
            }
            String INVENTORY = "BD005C0501" + InvData;
            sendHex(INVENTORY);
        } else if (InvType == 0x02) {
            String INVENTORY = "BD005C050300000000";
            sendHex(INVENTORY);
        }
    }

    //停止盘点
    public void stopInventoryFast() {
        // Same reset as stopInventory, ending in INVENTORY mode with the parser reset, then sends
        // 0x5D.
        resetResponse();
        setReadMode();
        setWriteMode();
        setLockMode();
        resetToTagMode();
        frameBytes.clear();

        parseState = 1;
        mode = Mode.INVENTORY;
        String STOP = "BD005D00";
        sendHex(STOP);
    }

    /*
     *   设置天线功率
     * */
    public void setAntennaPower(int power, CallbackListener callbackListener) {
        // Accepts 10 to 33 only. Those values have one or two hex digits, so exactly one branch
        // sends BD000402, the power byte and 00; 30, for example, becomes 1e. Outside the range
        // the listener hears failure and nothing is sent.
        resetResponse();
        this.generalCallback = callbackListener;
        String hex = Integer.toHexString(power);
        if (power > 9 && power < 34) {
            if (hex.length() == 1) {
                hex = "0" + hex;
                String Set_ANT_PWR = "BD000402" + hex + "00";
                sendHex(Set_ANT_PWR);
            } else if (hex.length() == 2) {
                String Set_ANT_PWR = "BD000402" + hex + "00";
                sendHex(Set_ANT_PWR);
            }

        } else {
            generalCallback.callback(false, "设置功率超出范围值");
        }

    }

    /*
     *   获取天线功率
     * */
    public void getAntennaPower(CallbackListener callbackListener) {
        // Sends 0x05; byte 5 of the reply is the power.
        resetResponse();
        this.generalCallback = callbackListener;
        String Get_ANT_PWR = "BD000500";
        sendHex(Get_ANT_PWR);
    }


    /*
     *   多频点
     * */
    public void setMultiFrequency(int REGION, String Frei, int StepFre, int CN, CallbackListener callbackListener) {
        // Sends 0x06 with the region, the integer and fractional parts of the start frequency, the
        // step and the channel count. The finished string must be 24 hex digits, or it is only
        // logged, with no callback. Example: region 6, 920.5, step 250 and 4 channels give 06,
        // 0398, 01f4, 00fa and 04.
        String Multi_Set_Fre_0 = "BD000608";
        String St_StartFrei = null;
        String St_StartFred = null;
        String St_StepFre = null;

        this.generalCallback = callbackListener;
        resetResponse();

        // The region is prefixed with a single 0, so only 0-15 give two digits.
        String St_REGION = "0" + Integer.toHexString(REGION);

        if (Frei.contains(".")) {
            String[] FRECY = Frei.split("\\.", 2);
            int intPart = Integer.parseInt(FRECY[0]);
            String St_StartFrei_a = Integer.toHexString(intPart);
            // Only one to three hex digits are padded. A value of 4096 or more leaves the field
            // null, and the length check then fails.
            if (St_StartFrei_a.length() == 1) {
                St_StartFrei = "000" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 2) {
                St_StartFrei = "00" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 3) {
                St_StartFrei = "0" + St_StartFrei_a;
            }
            // The fraction is in kHz, so ".5" and ".05" are padded to 500 and 050.
            int fracPart = Integer.parseInt((FRECY[1] + "00").substring(0, Math.max(3, FRECY[1].length())));
            String St_StartFred_a = Integer.toHexString(fracPart);
            if (St_StartFred_a.length() == 1) {
                St_StartFred = "000" + St_StartFred_a;
            } else if (St_StartFred_a.length() == 2) {
                St_StartFred = "00" + St_StartFred_a;
            } else if (St_StartFred_a.length() == 3) {
                St_StartFred = "0" + St_StartFred_a;
            }
        } else {
            int freqValue = Integer.parseInt(Frei);
            String St_StartFrei_a = Integer.toHexString(freqValue);
            if (St_StartFrei_a.length() == 1) {
                St_StartFrei = "000" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 2) {
                St_StartFrei = "00" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 3) {
                St_StartFrei = "0" + St_StartFrei_a;
            }
            St_StartFred = "0000";
        }


        String St_StepFre_a = Integer.toHexString(StepFre);
        if (St_StepFre_a.length() == 1) {
            St_StepFre = "000" + St_StepFre_a;
        } else if (St_StepFre_a.length() == 2) {
            St_StepFre = "00" + St_StepFre_a;
        } else if (St_StepFre_a.length() == 3) {
            St_StepFre = "0" + St_StepFre_a;
        }
        String St_CN;
        if (Integer.toHexString(CN).length() == 1) {
            St_CN = "0" + Integer.toHexString(CN);
        } else {
            St_CN = Integer.toHexString(CN);
        }

        String Multi_Set_Fre = Multi_Set_Fre_0 + St_REGION + St_StartFrei + St_StartFred + St_StepFre + St_CN;
        AppLog.log("ContentValues", "HSURM_Multi_Set_Fre: " + Multi_Set_Fre);
        // 8 + 2 + 4 + 4 + 4 + 2 = 24 hex digits, the 12 bytes that the length byte 08 implies.
        if (Multi_Set_Fre.length() == 24) {
            sendHex(Multi_Set_Fre);
        } else {
            AppLog.log("ContentValues", "HSURM_Multi_Set_Fre: 数据格式错误");
        }
    }

    /**
     * Sends 0x07; the reply names the region.
     */
    public void getMultiFrequency(CallbackListener callbackListener) {
        this.generalCallback = callbackListener;
        resetResponse();
        String Multi_Get_Fre_0 = "BD000700";
        sendHex(Multi_Get_Fre_0);
    }


    /*
     *   锁定
     * */
    public void lockTagFast(String AccPwd, int Area, int Action, CallbackListener callbackListener) {
        // Lock command 0x60. Area and action are each prefixed with one 0, and the frame must come
        // to 10 bytes, so AccPwd must be 8 hex digits.
        setLockMode();
        this.generalCallback = callbackListener;
        String area = "0" + Integer.toHexString(Area);
        String action = "0" + Integer.toHexString(Action);
        String lock_cmd = "BD006006" + AccPwd + area + action;
        if (lock_cmd.length() / 2 != 10) {
            generalCallback.callback(false, "锁定解锁失败");
        } else {
            sendHex(lock_cmd);

        }
    }

    /*
     *   选择标签
     * */
    public void selectTagFast(String UII, int Mask, CallbackListener callbackListener) {
        // Same layout and checks as selectTag, with command 0x6B.
        resetResponse();
        selecting = true;
        this.generalCallback = callbackListener;
        int len = UII.length() / 2 * 8;
        String lens;
        if (Integer.toHexString(len).length() == 1) {
            lens = "0" + Integer.toHexString(len);
        } else {
            lens = Integer.toHexString(len);
        }
        String all_len = Integer.toHexString(UII.length() / 2 + 3);
        if (all_len.length() == 1) {
            all_len = "0" + all_len;
        }
        String mask = Integer.toHexString(Mask);
        if (mask.length() == 1) {
            mask = "0" + mask;
        }
        //判断长度如果长度为0则不发UII
        if (len == 0) {
            String selectmask = "BD006B" + all_len + "00" + mask + lens;
            sendHex(selectmask);
        } else {
            String selectmask = "BD006B" + all_len + "00" + mask + lens + UII;
            sendHex(selectmask);
        }
    }

    /*
     *   读取标签
     * */
    public void readTagFast(String AccPwd, int MemBank, int WordPtr, int WordCount, Read_Callbacklistener read_callbacklistener) {
        // Fast read, command 0x5E. Unlike readTag, MemBank is sent as its plain two-digit hex
        // value; the pointer and count are padded the same way.
        readCallback = read_callbacklistener;

        setReadMode();
        String wordptr = Integer.toHexString(WordPtr);
        String MemBank1 = Integer.toHexString(MemBank);
        if (MemBank1.length() == 1) {
            MemBank1 = "0" + MemBank1;
        }
        for (int i = wordptr.length(); i < 4; i++) {
            wordptr = "0" + wordptr;
        }
        String wordcount = Integer.toHexString(WordCount);
        if (wordcount.length() == 1) {
            wordcount = "0" + wordcount;
        }
        String READ_TAG = "BD005E0900" + AccPwd + MemBank1 + wordptr + wordcount;
        sendHex(READ_TAG);
    }

    /*
     *   写标签数据
     * */
    public void writeTagFast(String AccPwd, int MemBank, int WordPtr, int WordCount, String Data, CallbackListener callbackListener) {
        // Fast write, command 0x5F. It uses the same length rule and check as writeTag, with
        // MemBank sent as its plain two-digit hex value.
        setWriteMode();
        this.generalCallback = callbackListener;
        Data = ByteUtils.removeSpaces(Data);

        int len = Data.length() / 2 + 9;
        String lens;
        if (Integer.toHexString(len).length() == 1) {
            lens = "0" + Integer.toHexString(len);
        } else {
            lens = Integer.toHexString(len);
        }
        String MemBank1 = Integer.toHexString(MemBank);
        if (MemBank1.length() == 1) {
            MemBank1 = "0" + MemBank1;
        }
        String wordptr = Integer.toHexString(WordPtr);
        for (int i = wordptr.length(); i < 4; i++) {
            wordptr = "0" + wordptr;
        }
        String wordcount = Integer.toHexString(WordCount);
        if (wordcount.length() == 1) {
            wordcount = "0" + wordcount;
        }
        String WriteComd = "BD005F" + lens + "00" + AccPwd + MemBank1 + wordptr + wordcount + Data;
        if (len + 4 != WriteComd.length() / 2) {
            generalCallback.callback(false, "写入参数传入错误");
            AppLog.log("ContentValues", "HSURM_WRITEISO_TAG: " + WriteComd + "len+4=" + (len) + "WriteComd.length() = " + WriteComd.length());
        } else {
            sendHex(WriteComd);
        }
    }

    /**
     * 读取频点
     */
    public void getFrequency(CallbackListener callbackListener) {
        // Sends 0x1C; the reply lists the frequency points.
        this.resetResponse();
        this.generalCallback = callbackListener;
        String getFrequency = "BD001C00";
        sendHex(getFrequency);
    }

    /**
     * 设置频点
     */
    public void setFrequencyPoints(int[] Data, int fre_num, int fre, CallbackListener callbackListener) {
        // Sends 0x1B: a count byte, fre_num entries of four bytes each and a final byte from fre,
        // so the length byte is fre_num * 4 + 2. Each entry splits its value into thousands and
        // remainder, four hex digits each. Data must hold at least fre_num elements.
        this.resetResponse();
        this.generalCallback = callbackListener;

        String len = Integer.toHexString(fre_num * 4 + 2);
        if (len.length() == 1) {
            len = "0" + len;
        }
        String data = "";

        AppLog.log("ContentValues", "HSURM_SETFREQUENCY_POINT: " + Data);
        for (int i = 0; i < fre_num; i++) {

            // Example: 912500 splits into 912 (0390) and 500 (01f4), giving 039001f4.
            int high = Data[i] / 1000;
            int low = (Data[i] % 1000);
            String buf1 = Integer.toHexString(high);
            String buf = Integer.toHexString(low);

            switch (buf.length()) {
                case 1:
                    buf = "000" + buf;
                    break;
                case 2:
                    buf = "00" + buf;
                    break;
                case 3:
                    buf = "0" + buf;
                    break;

                default:
                    break;
            }
            switch (buf1.length()) {
                case 1:
                    buf1 = "000" + buf1;
                    break;
                case 2:
                    buf1 = "00" + buf1;
                    break;
                case 3:
                    buf1 = "0" + buf1;
                    break;

                default:
                    break;
            }

            String data1 = buf1 + buf;
            if (i == 0) {
                data = data1;
            } else {
                data = data + data1;
            }
        }
        String num = Integer.toHexString(fre_num);
        if (num.length() == 1) {
            num = "0" + num;
        }
        AppLog.log("ContentValues", "HSURM_SETFREQUENCY_POINT: " + data);

        String freHex = Integer.toHexString(fre);
        if (freHex.length() == 1) {
            freHex = "0" + freHex;
        }

        String setFrequency = "BD001B" + len + num + data + freHex;
        sendHex(setFrequency);

    }

    /*灭活*/
    public void killTagFast(String killpassword, CallbackListener callbackListener) {
        // Kill command 0x61, with the same 8-byte length check as killTag.
        setLockMode();
        this.generalCallback = callbackListener;
        String kill_cmd = "BD006104" + killpassword;
        if (kill_cmd.length() / 2 != 8) {
            generalCallback.callback(false, "灭活失败");
        } else {
            sendHex(kill_cmd);
        }


    }


    /**
     * Sends 0x14; the 0x14 case reports byte 5 of the reply.
     */
    public void getDutyCycle(CallbackListener callbackListener) {
        resetResponse();
        generalCallback = callbackListener;
        String tem = "BD001400";
        sendHex(tem);
    }

    /**
     * Empty: replies reach the listeners held in the static fields, not these methods.
     */
    @Override
    public void callback(boolean isSucc, String msg) {

    }


    /**
     * Empty, like callback.
     */
    @Override
    public void rfid_Callback(boolean isSucc, String msg) {

    }

    /**
     * Maps a status byte to the text appended to failure messages; unknown codes get a generic
     * error text. Status 0x12 is the same code that handleInventory treats as the end of an
     * inventory.
     */
    private String errorMessage(byte v) {
        String msg = "";

        switch (v) {
            case (byte) (0x00):
                msg = "成功";
                break;
            case (byte) (0x01):
                msg = "失败：参数值错误";
                break;
            case (byte) (0x02):
                msg = "失败：硬件平台内部错误";
                break;
            case (byte) (0x12):
                msg = "命令执行完成";
                break;
            case (byte) (0x17):
                msg = "失败：数据超出串口最大传输长度";
                break;
            case (byte) (0x16):
                msg = "失败：模块未连接";
                break;
            default:
                msg = "错误参数异常";
                break;

        }
        return msg;
    }

}
