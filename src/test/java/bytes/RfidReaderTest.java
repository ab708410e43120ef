package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.rmapi.listener.CallbackListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RfidReader on one end of a pair of linked pseudo-terminals (socat); the test plays the RM module
 * on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
    private static final String EPC = "E28011700000020A0000A001";
    private Process socat;
    private RfidReader reader;
    private FileInputStream moduleIn;
    private FileOutputStream moduleOut;
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final CallbackListener general = (ok, msg) -> results.add(ok + ":" + msg);

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File readerEnd = new File(dir, "reader");
        File moduleEnd = new File(dir, "module");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + readerEnd, "pty,raw,echo=0,link=" + moduleEnd)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(readerEnd.exists() && moduleEnd.exists()); i++) {
            Thread.sleep(50);
        }
        moduleIn = new FileInputStream(moduleEnd);
        moduleOut = new FileOutputStream(moduleEnd);
        reader = new RfidReader();
        reader.setPortName(readerEnd.getPath());
        reader.setBaudRate(115200);
        reader.open();
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
        moduleIn.close();
        moduleOut.close();
        socat.destroy();
    }

    /** One command frame from the reader, checksum checked, as upper-case hex. */
    private String command() throws IOException {
        int b;
        while ((b = moduleIn.read()) != 0xBD) {
            assertTrue("port closed", b >= 0);
        }
        byte[] head = {(byte) 0xBD, (byte) moduleIn.read(), (byte) moduleIn.read(), (byte) moduleIn.read()};
        byte[] frame = Arrays.copyOf(head, 4 + (head[3] & 0xFF) + 1);
        for (int i = 4; i < frame.length; i++) {
            frame[i] = (byte) moduleIn.read();
        }
        assertEquals(RfidReader.xorChecksum(Arrays.copyOf(frame, frame.length - 1)), frame[frame.length - 1]);
        return ByteUtils.removeSpaces(ByteUtils.bytesToHex(Arrays.copyOf(frame, frame.length - 1)));
    }

    /** Sends a reply frame: BD 00, the command, the length of the rest, the rest, the XOR. */
    private void reply(String cmd, String data) throws IOException {
        moduleOut.write(frame(cmd, data));
        moduleOut.flush();
    }

    private static byte[] frame(String cmd, String data) {
        byte[] body = ByteUtils.hexToBytes("BD00" + cmd + ByteUtils.toPaddedHex(data.length() / 2, 1) + data);
        byte[] out = Arrays.copyOf(body, body.length + 1);
        out[body.length] = RfidReader.xorChecksum(body);
        return out;
    }

    private String result() throws InterruptedException {
        String r = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no callback", r != null);
        return r;
    }

    /** An inventory record: status, antenna, index, RSSI, 4 spare bytes, PC, EPC length, EPC, rest. */
    private static String tagRecord(int index, String epc, String tail) {
        return "0001" + ByteUtils.toPaddedHex(index, 1) + "FFC9" + "00000000" + "3000"
                + ByteUtils.toPaddedHex(epc.length() / 2, 1) + epc + tail;
    }

    @Test
    public void inventoryAndFastInventoryDeliverTags() throws Exception {
        reader.startInventory(0, 5, (ok, msg) -> results.add(ok + ":" + msg));
        assertEquals("BD003C050000000005", command());
        reply("3C", tagRecord(1, EPC, ""));
        assertEquals("true:tid = null," + EPC + ",FFC9,1", result());
        reply("3C", "12");
        assertEquals("true:盘点结束", result());
        reader.stopInventory();
        assertEquals("BD003D00", command());

        String tid = "E2003412B802011000000001";
        reader.startInventoryFast(1, 0x10, (ok, msg) -> results.add(ok + ":" + msg));
        assertEquals("BD005C050100000010", command());
        reply("5C", tagRecord(2, EPC, ByteUtils.toPaddedHex(tid.length() / 2, 1) + tid));
        assertEquals("true:" + tid + "," + EPC + ",FFC9,2", result());
        reply("5C", tagRecord(3, EPC, "00"));
        assertEquals("true: ," + EPC + ",FFC9,3", result());
        reply("5C", "01");
        assertEquals("false:盘点失败", result());
    }

    @Test
    public void readWriteLockAndKillReplies() throws Exception {
        reader.readTag("00000000", 3, 0, 2, (ok, msg) -> results.add(ok + ":" + msg));
        assertEquals("BD003E09" + "00" + "00000000" + "30" + "0000" + "02", command());
        reply("3E", "00FF" + "0000000000" + "0C" + EPC + "02" + "1111AAAA");
        assertEquals("true:1111AAAA", result());
        reader.readTagFast("00000000", 3, 0, 2, (ok, msg) -> results.add(ok + ":" + msg));
        assertEquals("BD005E09" + "00" + "00000000" + "03" + "0000" + "02", command());
        reply("5E", "01");
        assertEquals("false:读取失败", result());

        reader.writeTag("00000000", 3, 0, 2, "2222 BBBB", general);
        assertEquals("BD003F0D" + "00" + "00000000" + "30" + "0000" + "02" + "2222BBBB", command());
        reply("3F", "00FF");
        assertEquals("true:写入成功", result());
        reader.writeTag("0000", 3, 0, 2, "2222BBBB", general);
        assertEquals("false:写入参数传入错误", result());

        reader.lockTag("12345678", 3, 1, 2, general);
        assertEquals("BD004107" + "12345678" + "30" + "01" + "02", command());
        reply("41", "0000");
        assertEquals("false:锁定解锁失败", result());

        reader.killTag("87654321", general);
        assertEquals("BD00420487654321", command());
        reply("42", "00FF");
        assertEquals("true:灭活成功", result());
        reader.killTagFast("8765", general);
        assertEquals("false:灭活失败", result());
    }

    @Test
    public void configurationCommandsAndErrorReplies() throws Exception {
        reader.setAntennaPower(30, general);
        assertEquals("BD0004021E00", command());
        reply("04", "00");
        assertEquals("true: 设置天线功率成功", result());
        reader.setAntennaPower(40, general);
        assertEquals("false:设置功率超出范围值", result());
        reader.getAntennaPower(general);
        command();
        reply("05", "16");
        assertEquals("false:获取天线功率失败：模块未连接", result());

        reader.getFrequency(general);
        assertEquals("BD001C00", command());
        reply("1C", "00" + "0390" + "01F4" + "0391" + "0064" + "0392" + "0019");
        assertEquals("true:912500,913100,914025,", result());
        reader.setMultiFrequency(1, "920.5", 500, 10, general);
        assertEquals("BD000608" + "01" + "0398" + "01F4" + "01F4" + "0A", command());
        reader.getPollingSettings(general);
        assertEquals("BD001700", command());
        reply("17", "00" + "00C8" + "0064");
        assertEquals("true:200,100", result());
        reader.getMultiFrequency(general);
        command();
        reply("07", "0001");
        assertEquals("true:地域索引：FCC", result());
        reader.restart(general);
        assertEquals("BD000300", command());
        reply("03", "00");
        assertEquals("true:重启成功", result());
    }

    @Test
    public void aCallbackThrowingWithoutAMessageStaysInTheReaderThread() throws Exception {
        List<Throwable> escaped = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
        try {
            reader.getAntennaPower((ok, msg) -> {
                results.add(ok + ":" + msg);
                throw new IllegalStateException();
            });
            command();
            reply("05", "001E");
            assertEquals("true:功率为:30", result());
            Thread.sleep(300);
            assertEquals("[]", escaped.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void aFrameSplitOverTwoReadsIsJoinedAndABadChecksumDropped() throws Exception {
        reader.getAntennaPower(general);
        command();
        byte[] bad = frame("05", "001E");
        bad[bad.length - 1] ^= 0x55;
        moduleOut.write(bad);
        moduleOut.flush();
        byte[] good = frame("05", "001E");
        moduleOut.write(Arrays.copyOfRange(good, 0, 3));
        moduleOut.flush();
        Thread.sleep(200);
        moduleOut.write(Arrays.copyOfRange(good, 3, good.length));
        moduleOut.flush();
        assertEquals("true:功率为:30", result());
        assertEquals(null, results.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void firmwareUpgradeSendsTheFileWithYmodem() throws Exception {
        byte[] firmware = new byte[2500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File dir = Files.createTempDirectory("fw").toFile();
        Files.write(new File(dir, "rm.bin").toPath(), firmware);
        reader.upgradeFirmware("rm.bin", dir.getPath(), general);

        moduleOut.write('C');
        byte[] header = block(128);
        assertEquals("rm.bin\u00002500", new String(header, 0, 11, "US-ASCII"));
        moduleOut.write(new byte[]{0x06, 'C'});
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        block(1024);
        moduleOut.write(0x15);
        received.write(block(1024));
        moduleOut.write(0x06);
        for (int i = 0; i < 2; i++) {
            received.write(block(1024));
            moduleOut.write(0x06);
        }
        assertEquals(0x04, moduleIn.read());
        moduleOut.write(0x15);
        assertEquals(0x04, moduleIn.read());
        moduleOut.write(new byte[]{0x06, 'C'});
        assertEquals(0, block(128)[0]);
        moduleOut.write(0x06);
        assertArrayEquals(firmware, Arrays.copyOf(received.toByteArray(), firmware.length));
        assertEquals("true:升级成功", result());
    }

    @Test
    public void firmwareUpgradeCancelledByTheModuleFails() throws Exception {
        File dir = Files.createTempDirectory("fw").toFile();
        Files.write(new File(dir, "rm.bin").toPath(), new byte[100]);
        reader.upgradeFirmware("rm.bin", dir.getPath(), general);
        moduleOut.write('C');
        block(128);
        moduleOut.write(new byte[]{0x18, 0x18});
        assertEquals("false:升级失败", result());
    }

    /** Receives one YMODEM block of the size given and checks its number and CRC. */
    private byte[] block(int size) throws IOException {
        byte[] b = new byte[size + 5];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) moduleIn.read();
        }
        assertEquals(size == 1024 ? 0x02 : 0x01, b[0]);
        assertEquals((byte) ~b[1], b[2]);
        int crc = 0;
        for (int i = 3; i < size + 3; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        assertEquals("CRC-16/XMODEM", crc, ((b[size + 3] & 0xFF) << 8) | (b[size + 4] & 0xFF));
        return Arrays.copyOfRange(b, 3, size + 3);
    }
}
