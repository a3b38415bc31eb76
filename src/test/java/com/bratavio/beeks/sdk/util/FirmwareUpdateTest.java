/*
 * Connects a ConnectableBeacon before each test and hands ConfigurableBeacon.updateFirmware a
 * firmware file built byte by byte. It then follows the onUpdateFirmware progress reports or the
 * onFailedToUpdateFirmware codes. The layout that file writes decides where the updater must find
 * the size, revision, checksum and image, so a change to that layout in the updater shows up here
 * first.
 */
package com.bratavio.beeks.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.stubs.ConnectableBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Image length before the 16 extra bytes that data adds; the header offsets in file are
     * derived from it as well.
     */
    private static final int SIZE = 500;

    private Bench mBench;
    private ConnectableBeacon mBeacon;
    private ConfigurableBeacon mConfigurable;

    @Before
    public void connect() {
        mBench = new Bench();
        mBeacon = new ConnectableBeacon("C4:00:00:00:00:01");
        mConfigurable = Bench.configurable(mBeacon);
        mBench.connect(mBeacon);
    }

    /** The image sent to the beacon: SIZE + 16 bytes. */
    private static byte[] data() {
        byte[] data = new byte[SIZE + 16];
        for (int i = 0; i < data.length; i++) {
            // Byte i holds i * 7 truncated to a byte, so i = 37 gives 259 and stores 3. The varied
            // pattern makes a shifted or shortened image fail the array comparison.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /**
     * A firmware file: size, revision, the checksum at 64, the image after the header and SIZE;
     * with manufacturing data the checksum is at 96 and the image after 2 * SIZE + 16.
     */
    private static byte[] file(int revision, boolean rightChecksum, boolean manufacturingData) {
        byte[] checksum = EncryptUtilis.aesCbcChecksum(data(), 0, SIZE + 16, new byte[16]);
        // Flipping the low bit of the first byte is enough to make the checksum disagree with the
        // image.
        checksum[0] ^= rightChecksum ? 0 : 1;
        // With SIZE 500, the image starts at 612 in a plain file and at 1128 with manufacturing
        // data; the buffer then holds the image to its end, 1128 or 1644 bytes in all.
        int image = manufacturingData ? 128 + 2 * SIZE : 112 + SIZE;
        ByteBuffer file = ByteBuffer.allocate(image + SIZE + 16).order(ByteOrder.LITTLE_ENDIAN);
        // Size and revision are the first two little-endian ints, at offsets 0 and 4; bytes never
        // written stay zero.
        file.putInt(SIZE).putInt(revision);
        file.position(manufacturingData ? 96 : 64);
        file.put(checksum);
        file.position(image);
        file.put(data());
        return file.array();
    }

    @Test
    public void updatesTheFirmwareWithProgress() {
        mConfigurable.updateFirmware(file(2, true, false));
        double progress = (Double) mBench.await("onUpdateFirmware")[1];
        // The first report must be partway, neither 0 nor already done; the loop then drains
        // reports until one reaches 100.
        assertTrue(progress > 0 && progress < 99);
        while (progress < 100) {
            progress = (Double) mBench.await("onUpdateFirmware")[1];
        }
        assertArrayEquals(data(), mBeacon.image);
        assertEquals(2, mBeacon.revision);
        assertFalse(mBench.helper.isFirmwareUpdating());
        // The beacon closes the link to start its new image.
        mBench.awaitEnd();
    }

    @Test
    public void updatesAnImageWithManufacturingData() {
        mBeacon.imageUuid = "c7cbfb585f904898ab4e6522bc082db2";
        mConfigurable.updateFirmware(file(2, true, true));
        double progress = 0;
        while (progress < 100) {
            progress = (Double) mBench.await("onUpdateFirmware")[1];
        }
        assertArrayEquals(data(), mBeacon.image);
        mBench.awaitEnd();
    }

    @Test
    public void refusesAnOlderRevisionAndAWrongChecksum() {
        mConfigurable.updateFirmware(file(1, true, false));
        // Revision 1 equals the beacon's own, as the last assertion shows, and is refused with
        // 12295; revision 3 with a bad checksum is refused with 12294.
        assertArrayEquals(new Object[] { "onFailedToUpdateFirmware", 12295 }, mBench.await("onFailedToUpdateFirmware"));
        assertFalse(mBench.helper.isFirmwareUpdating());
        mConfigurable.updateFirmware(file(3, false, false));
        assertArrayEquals(new Object[] { "onFailedToUpdateFirmware", 12294 }, mBench.await("onFailedToUpdateFirmware"));
        // Neither refusal may write an image or change the revision.
        assertNull(mBeacon.image);
        assertEquals(1, mBeacon.revision);
    }
}
