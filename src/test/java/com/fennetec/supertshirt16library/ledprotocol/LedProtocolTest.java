/*
 * Plain JUnit tests, with no Robolectric, of how LedCommands builds packets and how
 * LedResponseParser reads replies. As the tests show, a packet is a type byte, then its payload,
 * then a trailing 0x23. A data chunk holds a countdown index, up to 16 bytes and their XOR. A
 * reply starts with a status byte (0 OK, 1 false or null), followed by a big-endian value, and any
 * other shape throws ClassCastException.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennetec.supertshirt16library.ByteBuilder;

import org.junit.Test;

import java.util.List;

public class LedProtocolTest {

    private static byte[] bytes(LedPacket packet) {
        return packet.getContent().toArray();
    }

    @Test
    public void chunksCountDownAndEndWithXorOfTheirPayload() {
        // 40 bytes split 16, 16, 8 into three chunks indexed 2, 1, 0. The first is 1 + 1 + 16 + 1
        // + 1 = 20 bytes and the last 1 + 1 + 8 + 1 + 1 = 12.
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        List<LedPacket> chunks = LedCommands.splitIntoChunks(new ByteBuilder(data));

        assertEquals(3, chunks.size());
        byte[] first = bytes(chunks.get(0));
        assertEquals(20, first.length);
        assertEquals(0x10, first[0]);
        assertEquals(2, first[1]);
        byte xor = 0;
        for (int i = 0; i < 16; i++)
            xor ^= data[i];
        assertEquals(xor, first[18]);
        assertEquals(0x23, first[19]);
        byte[] last = bytes(chunks.get(2));
        assertEquals(0, last[1]);
        assertEquals(12, last.length);
        // last[2] is the third chunk's first data byte, data[32].
        assertEquals(data[32], last[2]);

        // An exact multiple of 16 adds no empty chunk: 32 bytes give two chunks, the first indexed
        // 1. Empty data gives no chunks at all.
        assertEquals(1, bytes(LedCommands.splitIntoChunks(new ByteBuilder(new byte[32])).get(0))[1]);
        assertTrue(LedCommands.splitIntoChunks(new ByteBuilder()).isEmpty());
    }

    @Test
    public void settingsAreClampedAndNormalised() {
        // Brightness is clamped to 1..10. (byte) 200 is -56, so it clamps up to 1, not down to 10.
        assertArrayEquals(new byte[]{0x0a, 1, 0x23}, bytes(LedCommands.brightnessCommand((byte) 0)));
        assertArrayEquals(new byte[]{0x0a, 10, 0x23}, bytes(LedCommands.brightnessCommand((byte) 11)));
        assertEquals(1, bytes(LedCommands.brightnessCommand((byte) 200))[1]);
        assertEquals(7, bytes(LedCommands.brightnessCommand((byte) 7))[1]);

        // Degrees become quarter turns: -90 normalises to 270, which is 3, 100 gives 1 and 360
        // gives 0. A 0x00 byte follows the turn count.
        assertArrayEquals(new byte[]{0x13, 3, 0x00, 0x23}, bytes(LedCommands.rotationCommand(-90)));
        assertEquals(1, bytes(LedCommands.rotationCommand(100))[1]);
        assertEquals(0, bytes(LedCommands.rotationCommand(360))[1]);
    }

    @Test
    public void displayDelayIsOneByteInStepsOfTen() {
        // The delay is milliseconds divided by 10 and clamped to one byte. 125 becomes 12, -5
        // becomes 0, and 2551 and 2550 both become 255. A TimeValue adds three bytes, taking the
        // packet for "a" from four bytes to seven.
        assertArrayEquals(new byte[]{0x0e, 'C', '9', '9', 12, 0x23},
                bytes(LedCommands.displayGifCommand("C99", null, 125)));
        assertEquals(0, bytes(LedCommands.displayGifCommand("a", null, -5))[2]);
        assertEquals((byte) 0xff, bytes(LedCommands.displayGifCommand("a", null, 2551))[2]);
        assertEquals((byte) 255, bytes(LedCommands.displayGifCommand("a", null, 2550))[2]);
        byte[] timed = bytes(LedCommands.displayGifCommand("a", new LedCommands.TimeValue(0L), 10));
        assertEquals(7, timed.length);
        assertEquals(1, timed[2]);
    }

    @Test
    public void replyStatusComesFirstThenTheValueBigEndian() {
        // Only a lone status byte parses as a boolean: 0x00 is true and 0x01 false. Status 0x02,
        // no bytes, or an extra byte throws ClassCastException.
        assertTrue(LedResponseParser.parseBoolean(new ByteBuilder((byte) 0x00)));
        assertFalse(LedResponseParser.parseBoolean(new ByteBuilder((byte) 0x01)));
        for (ByteBuilder wrong : new ByteBuilder[]{new ByteBuilder((byte) 0x02), new ByteBuilder(),
                new ByteBuilder((byte) 0x00, (byte) 0x00)}) {
            try {
                LedResponseParser.parseBoolean(wrong);
                fail("parsed " + wrong.toHexString());
            } catch (ClassCastException expected) {
            }
        }

        // Status 0 with bytes 01 02 gives 0x0102 = 258. Status 1 gives null, a status with no
        // value gives an empty builder, and status 2 throws.
        assertEquals(Integer.valueOf(0x0102), LedResponseParser.parseInteger(new ByteBuilder((byte) 0, (byte) 1, (byte) 2)));
        assertEquals(Long.valueOf(0xff), LedResponseParser.parseLong(new ByteBuilder((byte) 0, (byte) 0xff)));
        assertNull(LedResponseParser.parseInteger(new ByteBuilder((byte) 1, (byte) 5)));
        assertEquals(0, LedResponseParser.parseBuilder(new ByteBuilder((byte) 0)).size());
        try {
            LedResponseParser.parseByte(new ByteBuilder((byte) 2, (byte) 5));
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
