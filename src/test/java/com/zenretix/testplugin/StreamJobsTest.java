/*
 * Tests the streaming side of MainActivity over a connected headband. It covers start and stop
 * commands written to TX, packets held back until the acknowledgement, packet validation,
 * reassembly from notification chunks, paused classification, game recordings and the public
 * helper functions. streaming() reaches the accepting state in four steps: connect, send the start
 * command, idle the main looper so the posted write callback runs, then notify the ACK bytes.
 * Results come from the bytes the GATT shadow last saw written and from Headband.unity messages.
 */
package com.zenretix.testplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {
    @Before
    public void radioOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private MainActivity streaming() {
        MainActivity activity = Headband.connected();
        activity.sendEEGData();
        // Headband.accept posts onCharacteristicWrite to the main looper, so this idle delivers it
        // before the ACK arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Headband.send(activity, Headband.ACK, 20);
        return activity;
    }

    private static byte[] written(MainActivity activity) {
        // Returns null when nothing has been written on this link.
        return shadowOf(activity.mGatt).getLatestWrittenBytes();
    }

    @Test
    public void svmLoadersFillWholeRows() {
        MainActivity activity = Headband.start();
        activity.setSVMAttSV("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22");
        activity.setSVMMentalSV("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25");
        activity.setSVMRelaxSV("1,2,3,4,5,6,7");
        activity.setSVMAttAlpha("0.5,-0.5");
        activity.setSVMMentalAlpha("1.5");
        activity.setSVMRelaxAlpha("2.5");
        // The rows here are 20, 24 and 6 values long. Loading 22, 25 and 7 values fills exactly
        // one row each, and the second row stays 0, so a partial trailing row is not loaded.
        assertEquals(20.0, activity.svmSV[0][19], 0.0);
        assertEquals(0.0, activity.svmSV[1][0], 0.0);
        assertEquals(24.0, activity.svmMentalSV[0][23], 0.0);
        assertEquals(0.0, activity.svmMentalSV[1][0], 0.0);
        assertEquals(6.0, activity.svmRelaxSV[0][5], 0.0);
        assertEquals(0.0, activity.svmRelaxSV[1][0], 0.0);
        assertEquals(-0.5, activity.svmAlpha[1], 0.0);
        assertEquals(1.5, activity.svmMentalAlpha[0], 0.0);
        assertEquals(2.5, activity.svmRelaxAlpha[0], 0.0);
        // An empty alpha string fails to parse as a number.
        assertThrows(NumberFormatException.class, () -> activity.setSVMRelaxAlpha(""));
    }

    @Test
    public void startAndStopCommandsGoToTx() {
        MainActivity activity = Headband.connected();
        activity.sendEEGData();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {0x43, 0x4D, 0x44, (byte) 0xF2, 0x00, 0x1C, 0x6E}, written(activity));
        activity.stopEEGData();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {0x43, 0x4D, 0x44, (byte) 0xF3, 0x00, 0x2F, 0x5F}, written(activity));
    }

    @Test
    public void nothingIsWrittenBeforeTheLinkIsUp() {
        // connecting opens the GATT link, but accept never runs, so the link never comes up.
        MainActivity activity = Headband.connecting();
        activity.sendEEGData();
        activity.stopEEGData();
        assertNull(written(activity));
    }

    @Test
    public void packetReachesUnityAfterTheAck() {
        MainActivity activity = Headband.connected();
        activity.sendEEGData();
        shadowOf(Looper.getMainLooper()).idle();
        // The packet carries battery level 87 and channels at 6, 10, 10 and 20 Hz.
        byte[] packet = Headband.packet(87, 6, 10, 10, 20);
        Headband.send(activity, packet, 244);
        // A packet that arrives before the ACK is dropped.
        assertTrue(Headband.unity("EEG_GetData").isEmpty());
        Headband.send(activity, Headband.ACK, 20);
        Headband.send(activity, packet, 244);
        // The same packet is reassembled both from 244-byte and from 100-byte chunks.
        Headband.send(activity, packet, 100);
        assertEquals(List.of("87", "87"), Headband.unity("batteryLevelUpdate"));
        assertEquals(List.of("-256>256>16>", "-256>256>16>"), Headband.unity("EEG_GetAccXYZ"));
        // Header bytes 12 to 23 hold 0x0C to 0x17, and the ID is their hex in reverse order. It is
        // sent once even though two packets arrived.
        assertEquals(List.of("17161514131211100F0E0D0C"), Headband.unity("EEG_grabSenzeBandMCUID"));
        assertEquals(List.of("1", "1"), Headband.unity("EEG_ChangeColorCode"));
        List<String> data = Headband.unity("EEG_GetData");
        assertEquals(2, data.size());
        // Each message holds 4 channels × 250 samples, with each sample written as six characters
        // "<xxxx>".
        assertEquals(6000, data.get(0).length());
        // Channel 0 is the 6 Hz sine: 400·sin(2π·6/250) ≈ 60 = 0x3c and 400·sin(2π·12/250) ≈ 119 =
        // 0x77.
        assertTrue(data.get(0).startsWith("<0000><003c><0077>"));
    }

    @Test
    public void badPacketsAreRejected() {
        MainActivity activity = streaming();
        byte[] badHeader = Headband.packet(87, 6, 10, 10, 20);
        badHeader[3] = 'X';
        // each later chunk is checked as a new header, so one chunk is sent
        Headband.send(activity, Arrays.copyOf(badHeader, 244), 244);
        byte[] badCrc = Headband.packet(87, 6, 10, 10, 20);
        // Only the low CRC byte is changed.
        badCrc[40]++;
        Headband.send(activity, badCrc, 244);
        // Each rejected packet sends colour code 3.
        assertEquals(List.of("3", "3"), Headband.unity("EEG_ChangeColorCode"));
        byte[] packet = Headband.packet(87, 6, 10, 10, 20);
        Headband.send(activity, Arrays.copyOf(packet, 2030), 2030);
        // Sending 2030 bytes of one packet and then the first 20 bytes of another yields no valid
        // packet, and the complete packet that follows is still accepted on its own.
        Headband.send(activity, Arrays.copyOf(packet, 20), 20);
        assertTrue(Headband.unity("EEG_GetData").isEmpty());
        Headband.send(activity, packet, 244);
        assertEquals(1, Headband.unity("EEG_GetData").size());
    }

    @Test
    public void pausedRecordingSkipsClassification() {
        MainActivity activity = streaming();
        // While recording is paused, raw data is still forwarded but the SVM results are skipped.
        activity.stopEEGDatarecording();
        Headband.send(activity, Headband.packet(87, 6, 10, 10, 20), 244);
        assertEquals(1, Headband.unity("EEG_GetData").size());
        assertTrue(Headband.unity("EEG_GetSVM_Attention").isEmpty());
        activity.resumeEEGDatarecording();
        Headband.send(activity, Headband.packet(87, 6, 10, 10, 20), 244);
        assertEquals(1, Headband.unity("EEG_GetSVM_Attention").size());
    }

    @Test
    public void gameRecordingHoldsEachValidPacket() throws Exception {
        MainActivity activity = streaming();
        activity.setGameInfo("run");
        activity.startNROFile();
        byte[] packet = Headband.packet(87, 6, 10, 10, 20);
        Headband.send(activity, packet, 244);
        activity.stopEEGData();
        // a later session without a new game adds nothing to the closed recording
        activity.sendEEGData();
        Headband.send(activity, Headband.ACK, 20);
        Headband.send(activity, packet, 244);
        // Exactly one file exists, named eight digits, six digits and the game info, and it holds
        // just the first packet's 2041 bytes.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenretix.memorie/files").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{8}-\\d{6}-run\\.nro"));
        assertArrayEquals(packet, Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void publicHelpers() {
        MainActivity activity = Headband.start();
        // CRC16 takes the length and the bytes; the mask compares the short result as unsigned.
        assertEquals(0x31C3, activity.CRC16((short) 9, "123456789".getBytes()) & 0xFFFF);
        assertArrayEquals(new byte[] {0x0A, 0x1F}, MainActivity.hexStringToByteArray("0A1F"));
        // The integers are joined as decimal text with no separator.
        assertEquals("1234", MainActivity.convertIntToString(new int[] {1, 23, 4}));
        // 01 02 becoming 40 80 matches reversing all 16 bits of 0x0102.
        assertArrayEquals(new byte[] {0x40, (byte) 0x80}, activity.reverse(new byte[] {0x01, 0x02}));
    }
}
