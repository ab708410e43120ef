/*
 * Exercises MyLib, the UM reader wrapper, against the RfidDriver stub. The stub simulates the
 * module: its settings, an inventory round over the tags placed in a static field, and tag memory
 * kept as hex per bank. setUp empties that field, which every driver shares, and powers on a new
 * MyLib, because the driver refuses calls while its port is closed. The tests cover power, the
 * region and frequency table, inventory output, tag memory access with locks and kill, versions
 * and modes, and firmware download, checking what MyLib makes of the stub's answers.
 */
package realid.rfidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.example.rfid.driver.RfidDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyLibTest {
    private static final String EPC = "E28011700000020A0000A001";
    private static final String TID = "E2003412B802011000000001";
    private MyLib lib;

    @Before
    public void setUp() {
        // The field is static and outlives a test, so without this, tags from an earlier test
        // would show up in inventory.
        RfidDriver.clearField();
        lib = new MyLib();
        assertTrue(lib.powerOn());
    }

    @Test
    public void powerOffClosesThePort() {
        // 30 is the driver's starting power; after powerOff the getters answer -1, null or empty
        // and the actions fail.
        assertEquals(30, lib.powerGet());
        assertTrue(lib.powerOff());
        assertEquals(-1, lib.powerGet());
        assertNull(lib.getReadWritePower());
        assertEquals("", lib.hardwareVerGet());
        assertFalse(lib.startInventoryTag());
        assertNull(lib.frequenceRange_Get());
    }

    @Test
    public void transmitPowerAndReadWritePower() {
        assertTrue(lib.powerSet(25));
        assertEquals(25, lib.powerGet());
        // Read and write power are set separately, and powerGet then reports the read power, 30.
        assertTrue(lib.setReadWritePower(30, 20));
        assertArrayEquals(new int[]{30, 20}, lib.getReadWritePower());
        assertEquals(30, lib.powerGet());
        // 40 lies outside the driver's range of 5 to 33 and is refused.
        assertFalse(lib.powerSet(40));
    }

    @Test
    public void regionAndFrequencyTable() {
        assertTrue(lib.frequencyModeSet(3));
        assertEquals(3, lib.frequencyModeGetNotFixedFreq());
        assertTrue(lib.frequencyModeSet(5));
        assertEquals(5, lib.frequencyModeGetNotFixedFreq());
        assertTrue(lib.frequencyModeSet(4));
        assertEquals(-1, lib.frequencyModeGetNotFixedFreq());

        assertEquals(1, lib.frequenceRange_Set(1, 2, new int[]{915250, 916250}, 0));
        assertArrayEquals(new int[]{915250, 916250}, lib.frequenceRange_Get());
        assertEquals(1, lib.frequenceRange_Set(1, 1, new int[]{920125}, 0));
        assertTrue(lib.frequencyModeSet(1));
        assertEquals(1, lib.frequencyModeGet());
        // An empty table is accepted but reads back as null, not as an empty array.
        assertEquals(1, lib.frequenceRange_Set(1, 0, new int[0], 0));
        assertNull(lib.frequenceRange_Get());
    }

    @Test
    public void inventoryGivesEachTagInTheFieldWithTidOnlyInFastIdMode() {
        // RSSI -55 dBm comes out as 16-bit two's complement hex: 65536 - 55 = 65481 = 0xFFC9.
        RfidDriver.putTagInField(EPC, TID, "", -55);
        assertTrue(lib.startInventoryTag());
        String[] tag = lib.readTagFromBuffer();
        assertEquals(EPC, tag[1]);
        // Field 0 is the TID and stays empty while FastID is off; field 1 is the EPC and field 2
        // the RSSI.
        assertEquals("", tag[0]);
        assertEquals("FFC9", tag[2]);
        assertNull("fields 3 and 4 only with the customization", tag[3]);
        assertNull("end of the round", lib.readTagFromBuffer());

        assertTrue(lib.stopInventory());
        // Stopping clears the round, so the buffer stays empty.
        assertNull(lib.readTagFromBuffer());
        assertTrue(lib.setFasTidMode(1));
        lib.startInventoryTag();
        // With FastID on, the driver appends the TID to each frame and MyLib puts it in field 0.
        assertEquals(TID, lib.readTagFromBuffer()[0]);
    }

    @Test
    public void tidRepetitionAddsFirstSeenTimeAndDropsRepeatedTids() throws Exception {
        RfidDriver.putTagInField(EPC, TID, "", -60);
        lib.setFasTidMode(1);
        lib.setTidRepetition(true);
        lib.startInventoryTag();
        String[] first = lib.readTagFromBuffer();
        // Field 3 is a 14-digit first-seen time and field 4 a count, here 1.
        assertTrue(first[3].matches("\\d{14}"));
        assertEquals("1", first[4]);
        // This read meets the end of the round, which makes the driver refill it; the next read
        // gets the same tag again, and MyLib drops it because its TID was already returned.
        lib.readTagFromBuffer();
        assertNull("the same TID is returned once", lib.readTagFromBuffer());

        // Sets the private field ifSFXBGCustomization by reflection and turns the repetition check
        // off; the tag then comes through again after the round end and keeps its first timestamp.
        Field flag = MyLib.class.getDeclaredField("ifSFXBGCustomization");
        flag.setAccessible(true);
        flag.set(lib, true);
        lib.setTidRepetition(false);
        lib.readTagFromBuffer();
        assertEquals("first-seen time is kept", first[3], lib.readTagFromBuffer()[3]);
    }

    @Test
    public void tagMemoryWriteReadLockAndKill() {
        // User memory is four zero words, and reserved memory starts all zero, so the kill and
        // access passwords are both 00000000.
        RfidDriver.putTagInField(EPC, TID, "0000000000000000", -50);
        // The mask skips 32 bits, the CRC and PC words ahead of the EPC in bank 1, then compares
        // 96 bits, the 24 hex digits of the EPC.
        assertTrue(lib.writeTag("00000000", 3, 0, 2, "1111AAAA", 0, 32, 96, EPC));
        assertEquals("1111AAAA", lib.readTag("00000000", 3, 0, 2, EPC, 0, 32, 96));
        // E2FF selects no tag, so the read answers the driver's failure text -1000.
        assertEquals("-1000", lib.readTag("00000000", 3, 0, 2, "E2FF", 0, 32, 16));
        assertFalse("TID is read-only", lib.writeTag("00000000", 2, 0, 1, "0000", 0, 0, 0, ""));

        // Reserved words 2 and 3 hold the access password, here set to 12345678; words 0 and 1
        // hold the kill password.
        assertTrue(lib.writeTag("00000000", 0, 2, 2, "12345678", 0, 0, 0, ""));
        // Locking needs the access password, and while user memory is locked only a write that
        // gives that password succeeds, until unlock.
        assertFalse(lib.lockMen("00000000", 1, 32, 96, EPC, 3, 1));
        assertTrue(lib.lockMen("12345678", 1, 32, 96, EPC, 3, 1));
        assertFalse(lib.writeTag("00000000", 3, 0, 1, "2222", 0, 0, 0, ""));
        assertTrue(lib.writeTag("12345678", 3, 0, 1, "2222", 0, 0, 0, ""));
        assertTrue(lib.unlockMen("12345678", 1, 32, 96, EPC, 3, 0));
        assertTrue(lib.writeTag("00000000", 3, 0, 1, "3333", 0, 0, 0, ""));

        String newEpc = "300833B2DDD9014000000001";
        // Six words from word 2 of the EPC bank replace the 24-digit EPC, which inventory then
        // reports.
        assertTrue(lib.writeDataToEpc("00000000", 2, 6, newEpc));
        lib.startInventoryTag();
        assertEquals(newEpc, lib.readTagFromBuffer()[1]);
        lib.stopInventory();

        // An all-zero kill password never kills; writing words 0 and 1 sets a real one, and the
        // killed tag leaves the field, so inventory finds nothing.
        assertFalse("a zero kill password cannot kill", lib.killTag("00000000", 1, 32, 96, newEpc));
        assertTrue(lib.writeTag("12345678", 0, 0, 2, "87654321", 0, 0, 0, ""));
        assertTrue(lib.killTag("87654321", 1, 32, 96, newEpc));
        lib.startInventoryTag();
        assertNull(lib.readTagFromBuffer());
    }

    @Test
    public void versionsTemperatureSessionAndModes() {
        // The driver answers 070100 and 010403, which MyLib gives as 7.1.0 and 1.4.3.
        assertEquals("7.1.0", lib.hardwareVerGet());
        assertEquals("1.4.3", lib.firmwareVerGet());
        assertEquals("36.5", lib.getModuleTemp());
        assertEquals(1, lib.sessionModeGet());
        assertTrue(lib.sessionModeSet(2));
        assertEquals(2, lib.sessionModeGet());
        assertFalse(lib.sessionModeSet(4));
        assertTrue(lib.inventoryWaitTime_Set(300, 50, false));
        // The scan time and the wait time read back in that order.
        assertArrayEquals(new int[]{300, 50}, lib.inventoryWaitTime_Get());
        assertTrue(lib.inventoryModelSet(2, true));
        assertEquals(2, lib.inventoryModelGet());
        assertTrue(lib.readTagModeSet(1, 0, 6, 0));
        assertEquals(1, lib.readTagModeGet());
        assertTrue(lib.filterSet(1, 32, 16, "E280", 0));
    }

    @Test
    public void firmwareUpdateReadsTheFileThroughTheDriver() throws Exception {
        // A real, non-empty file is needed, because the driver reads the file and refuses one that
        // is missing or empty.
        File dir = Files.createTempDirectory("fw").toFile();
        Files.write(new File(dir, "um7.bin").toPath(), new byte[]{1, 2, 3});
        assertTrue(lib.updateFirmware(dir.getPath(), "um7.bin"));
        assertFalse(lib.updateFirmware(dir.getPath(), "missing.bin"));
    }
}
