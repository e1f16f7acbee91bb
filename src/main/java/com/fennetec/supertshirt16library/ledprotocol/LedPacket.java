/*
 * Accumulates one outgoing command as bytes in a ByteBuilder: setType places the type code at the
 * front, and the append methods add payload after it in call order. length tracks only the type
 * prefix, not the full content size, and setType relies on it to replace that prefix.
 */
package com.fennetec.supertshirt16library.ledprotocol;

import com.fennetec.supertshirt16library.ByteBuilder;

public class LedPacket {

	private final ByteBuilder content;
	private int length = 0;

	public LedPacket() {
		content = new ByteBuilder();
	}

	public LedPacket(byte type) {
		this();
		setType(type);
	}


	public ByteBuilder getContent() {
		return content;
	}

	/**
	 * Returns 1 once a type is set, not the total number of bytes in content.
	 */
	public int getLength() {
		return length;
	}

	// 覆盖第一个字节
	public void setType(byte type) {
		// length is 0 on the first call and 1 afterwards, so a repeat call swaps the type byte
		// instead of stacking a second one, and any payload is kept.
		content.delete(0, length);
		content.insert(0, type);

		length = 1;
	}

	public void appendBytes(byte[] bytes) {
		content.append(bytes);
	}

	public void appendByte(byte b) {
		content.append(b);
	}

	public void appendBuilder(ByteBuilder builder) {
		content.append(builder);
	}

	/**
	 * Writes year, month, day, hour, minute, second as six consecutive bytes; the order is the
	 * wire format.
	 */
	public void appendDate(LedCommands.DateValue dateValue) {
		content.append(dateValue.year);
		content.append(dateValue.month);
		content.append(dateValue.day);
		content.append(dateValue.hour);
		content.append(dateValue.minute);
		content.append(dateValue.second);
	}

	public void appendTime(LedCommands.TimeValue timeValue) {
		content.append(timeValue.hour);
		content.append(timeValue.minute);
		content.append(timeValue.second);
	}
}
