/*
 * Static factories that build LedPacket commands: each starts a packet with a one-byte type code,
 * appends an optional payload (string bytes, clamped numbers, date or time fields) and ends with
 * byte 0x23. splitIntoChunks cuts a larger byte buffer into pieces of at most 16 bytes, each
 * wrapped in a type-0x10 packet with a descending index and an XOR checksum. DateValue and
 * TimeValue turn a Date or epoch-millisecond value into byte fields using the default Calendar,
 * and LedPacket appends those fields in a fixed order.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fennetec.supertshirt16library.ByteBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LedCommands {

	/**
	 * The payload is the string's bytes in the platform default charset, with no length prefix, so
	 * an empty string yields only the type byte and 0x23.
	 */
	public static LedPacket existsCommand(@NonNull String text) {
		LedPacket packet = new LedPacket((byte) 0x04);
		packet.appendBytes(text.getBytes());
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket powerCommand() {
		LedPacket packet = new LedPacket((byte) 0x05);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket keyCommand(@NonNull String text) {
		LedPacket packet = new LedPacket((byte) 0x06);
		packet.appendBytes(text.getBytes());
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket deviceNameCommand(@NonNull String text) {
		LedPacket packet = new LedPacket((byte) 0x07);
		byte[] bytes = text.getBytes();
		// The cap counts encoded bytes, not characters: a name that encodes to 20 bytes keeps only
		// its first 18.
		int newLength = Math.min(bytes.length, 18);
		byte[] truncatedBytes = new byte[newLength];
		System.arraycopy(bytes, 0, truncatedBytes, 0, newLength);
		packet.appendBytes(truncatedBytes);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket dateCommand(DateValue date) {
		LedPacket packet = new LedPacket((byte) 0x08);
		packet.appendDate(date);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket timeCommand(TimeValue time) {
		LedPacket packet = new LedPacket((byte) 0x09);
		packet.appendTime(time);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket brightnessCommand(byte brightness) {
		LedPacket packet = new LedPacket((byte) 0x0a);
		// Clamps to 1..10; byte is signed, so any negative input also becomes 1. For example, 0
		// sends 1 and 15 sends 10.
		if (brightness < 1) {
			brightness = 1;
		}
		if (brightness > 10) {
			brightness = 10;
		}
		packet.appendByte(brightness);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket temperatureCommand() {
		LedPacket packet = new LedPacket((byte) 0x0b);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket displayTimeCommand(@Nullable TimeValue time) {
		LedPacket packet = new LedPacket((byte) 0x0c);
		// With null the packet is only the type byte and 0x23; otherwise hour, minute and second
		// bytes sit between them.
		if (time != null) {
			packet.appendTime(time);
		}
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket deviceKeyCommand(String key) {
		LedPacket packet = new LedPacket((byte) 0x0d);
		byte[] bytes = key.getBytes();
		// Same truncation as deviceNameCommand, but capped at 12 encoded bytes.
		int newLength = Math.min(bytes.length, 12);
		byte[] truncatedBytes = new byte[newLength];
		System.arraycopy(bytes, 0, truncatedBytes, 0, newLength);
		packet.appendBytes(truncatedBytes);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket displayGifCommand(String text, @Nullable TimeValue time, int timeDiff) {
		LedPacket packet = new LedPacket((byte) 0x0e);
		packet.appendBytes(text.getBytes());
		byte timeDiffByte;
		// timeDiff is sent in units of 10 and clamped to one unsigned byte: -5 gives 0x00, 1234
		// gives 123, 2550 gives 255 and anything above 2550 also gives 0xff.
		if (timeDiff < 0) {
			timeDiffByte = 0x00;
		} else if (timeDiff > 2550) {
			timeDiffByte = (byte) 0xff;
		} else {
			timeDiffByte = (byte) (timeDiff / 10);
		}
		packet.appendByte(timeDiffByte);
		if (time != null) {
			packet.appendTime(time);
		}
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket displayTemperatureCommand(@Nullable TimeValue time) {
		LedPacket packet = new LedPacket((byte) 0x0f);
		if (time != null) {
			packet.appendTime(time);
		}
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket macAddressCommand() {
		LedPacket packet = new LedPacket((byte) 0x11);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket authenticationCommand() {
		LedPacket packet = new LedPacket((byte) 0x12);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket rotationCommand(int angle) {
		// Normalises negative angles before counting quarter turns: -90 becomes 270 and sends 3,
		// while 100 becomes 1 because the division floors.
		int positiveAngle = (angle % 360 + 360) % 360;
		int times = positiveAngle / 90;
		LedPacket packet = new LedPacket((byte) 0x13);
		packet.appendByte((byte) times);
		packet.appendByte((byte) 0x00);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static LedPacket autoCheckCommand() {
		LedPacket packet = new LedPacket((byte) 0x80);
		packet.appendByte((byte) 0x23);
		return packet;
    }

	public static List<LedPacket> splitIntoChunks(@NonNull ByteBuilder data) {
		List<LedPacket> chunks = new ArrayList<>();
		// totalIndex is the chunk count minus one, and chunks are numbered down to 0. For example,
		// 40 bytes gives 2 with sizes 16, 16 and 8; 32 bytes gives 2 - 1 = 1; and an empty buffer
		// gives -1, the loop never runs and the list is empty.
		byte totalIndex = (byte) (data.size() / 16);
		if (data.size() % 16 == 0) {
			totalIndex -= 1;
		}
		// Any exception while copying makes the method return null rather than a partial list.
		try {
			byte index = totalIndex;
			int offset = 0;
			// size is recomputed from the advancing offset, so the last chunk carries the
			// remainder and the loop stops when nothing is left.
			for (int size = Math.min(16, data.size() - offset); size > 0; size = Math.min(16, data.size() - offset)) {
				ByteBuilder subData = new ByteBuilder(data.copyRange(offset, offset + size));
				offset += size;
				chunks.add(buildChunk(index--, subData));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return chunks;
	}

	private static LedPacket buildChunk(byte index, ByteBuilder data) {
		LedPacket packet = new LedPacket((byte) 0x10);
		// The checksum covers only the data bytes, not the index. The packet layout is 0x10,
		// index, data, checksum, 0x23.
		byte sum = LedCommands.xorChecksum(data.toArray());
		packet.appendByte(index);
		packet.appendBuilder(data);
		packet.appendByte(sum);
		packet.appendByte((byte) 0x23);
		return packet;
	}

	public static byte xorChecksum(byte[] bytes) {
		// Null or empty input gives 0.
		if (null == bytes || bytes.length == 0) {
			return 0;
		}
		// Folds every byte with XOR: {0x01, 0x03, 0x04} gives 0x01 ^ 0x03 = 0x02, then 0x02 ^ 0x04
		// = 0x06.
		byte xor = bytes[0];
		for (int i = 1; i < bytes.length; i++) {
			xor ^= bytes[i];
		}
		return xor;
	}

	public static class DateValue {
		public byte year;
		public byte month;
		public byte day;
		public byte hour;
		public byte minute;
		public byte second;
		public DateValue(Date d) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// Only the last two digits of the year are kept, so a four-digit year fits in a byte.
			year = (byte) ((c.get(Calendar.YEAR)) % 100);
			// Calendar.MONTH counts from zero, so 1 is added to send January as 1.
			month = (byte) (c.get(Calendar.MONTH) + 1);
			day = (byte) (c.get(Calendar.DAY_OF_MONTH));
			hour = (byte) (c.get(Calendar.HOUR_OF_DAY));
			minute = (byte) (c.get(Calendar.MINUTE));
			second = (byte) (c.get(Calendar.SECOND));
		}

		public DateValue(long timestamp) {
			this(new Date(timestamp));
		}
	}

	/**
	 * Holds the same hour, minute and second conversion as DateValue, without the date fields,
	 * using the default time zone.
	 */
	public static class TimeValue {
		public byte hour;
		public byte minute;
		public byte second;
		public TimeValue(Date d) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			hour = (byte) (c.get(Calendar.HOUR_OF_DAY));
			minute = (byte) (c.get(Calendar.MINUTE));
			second = (byte) (c.get(Calendar.SECOND));
		}

		public TimeValue(long timestamp) {
			this(new Date(timestamp));
		}
	}
}
