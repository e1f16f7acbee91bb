/*
 * Decodes device responses whose first byte is a status flag: 0x00 reads as true and 0x01 as
 * false. parseBoolean throws ClassCastException for any other flag value or for input that is not
 * exactly one byte long. Each typed parser checks the flag on its own, hands the remaining bytes
 * to the matching ByteBuilder conversion, and returns null when the flag is 0x01.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import android.support.annotation.NonNull;

import com.fennetec.supertshirt16library.ByteBuilder;

public class LedResponseParser {

	// 第一个字节为boolean类型
	public static boolean parseBoolean(@NonNull ByteBuilder data) {
		byte[] bytes = data.toArray();
		// Exactly one byte is required, so a response that still carries payload bytes is rejected
		// here.
		if (bytes.length == 1) {
			if (bytes[0] == 0x00) {
				return true;
			} else if (bytes[0] == 0x01) {
				return false;
			}
		}
		throw new ClassCastException();
	}
	// 第一个字节为布尔类型, 其余为Byte类型
	public static Byte parseByte(@NonNull ByteBuilder data) {
		byte[] bytes = data.toArray();
		if (bytes.length < 1) {
			throw new ClassCastException();
		}
		// Only the flag byte is wrapped and passed, because parseBoolean accepts a single byte. A
		// flag other than 0x00 or 0x01 propagates its ClassCastException.
		if (parseBoolean(new ByteBuilder(bytes[0]))) {
			ByteBuilder sub = new ByteBuilder();
			// Passes everything after the flag byte into a fresh builder for conversion.
			sub.append(bytes, 1, bytes.length - 1);
			return sub.asByte();
		}
		// null means the device answered with flag 0x01, unlike the exception thrown for empty or
		// malformed input.
		return null;
	}
	// 第一个字节为布尔类型, 其余为Short类型
	public static Short parseShort(@NonNull ByteBuilder data) {
		byte[] bytes = data.toArray();
		if (bytes.length < 1) {
			throw new ClassCastException();
		}
		if (parseBoolean(new ByteBuilder(bytes[0]))) {
			ByteBuilder sub = new ByteBuilder();
			sub.append(bytes, 1, bytes.length - 1);
			return sub.asShort();
		}
		return null;
	}
	// 第一个字节为布尔类型, 其余为Integer类型
	public static Integer parseInteger(@NonNull ByteBuilder data) {
		byte[] bytes = data.toArray();
		if (bytes.length < 1) {
			throw new ClassCastException();
		}
		if (parseBoolean(new ByteBuilder(bytes[0]))) {
			ByteBuilder sub = new ByteBuilder();
			sub.append(bytes, 1, bytes.length - 1);
			return sub.asInteger();
		}
		return null;
	}
	// 第一个字节为布尔类型, 其余为Long类型
	public static Long parseLong(@NonNull ByteBuilder data) {
		byte[] bytes = data.toArray();
		if (bytes.length < 1) {
			throw new ClassCastException();
		}
		if (parseBoolean(new ByteBuilder(bytes[0]))) {
			ByteBuilder sub = new ByteBuilder();
			sub.append(bytes, 1, bytes.length - 1);
			return sub.asLong();
		}
		return null;
	}
	// 第一个字节为布尔类型, 其余为ByteBuilder类型
	public static ByteBuilder parseBuilder(@NonNull ByteBuilder data) {
		byte[] bytes = data.toArray();
		if (bytes.length < 1) {
			throw new ClassCastException();
		}
		if (parseBoolean(new ByteBuilder(bytes[0]))) {
			ByteBuilder sub = new ByteBuilder();
			sub.append(bytes, 1, bytes.length - 1);
			return sub;
		}
		return null;
	}
}
