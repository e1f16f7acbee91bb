/*
 * A mutable byte sequence that replaces its backing array on every change, so each append, insert
 * or delete copies the whole contents. The constructors and toArray clone their arrays, so no
 * caller shares the internal array. asLong folds the bytes big-endian, and the narrower as*
 * methods cast that result, keeping only its low bytes.
 */
package com.fennetec.supertshirt16library;

import java.util.Arrays;
import java.util.Locale;

/**
 * A growable byte buffer. The as* methods read all bytes as one big-endian number.
 */
public class ByteBuilder {
    private byte[] bytes;

    public ByteBuilder(byte... bytes) {
        this.bytes = bytes.clone();
    }

    public ByteBuilder(String text) {
        // Uses the platform's default charset.
        this(text.getBytes());
    }

    public void append(byte b) {
        // Appending is an insert at index size().
        insert(bytes.length, b);
    }

    public void append(byte[] other) {
        append(other, 0, other.length);
    }

    public void append(byte[] other, int offset, int length) {
        byte[] joined = Arrays.copyOf(bytes, bytes.length + length);
        // If offset or length is out of range, arraycopy throws before bytes is reassigned, so the
        // builder is left unchanged.
        System.arraycopy(other, offset, joined, bytes.length, length);
        bytes = joined;
    }

    public void append(ByteBuilder other) {
        append(other.bytes);
    }

    public void insert(int index, byte b) {
        // index must be 0..size(). For example, insert(1, x) on [a, b] gives [a, x, b].
        byte[] joined = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, joined, 0, index);
        joined[index] = b;
        System.arraycopy(bytes, index, joined, index + 1, bytes.length - index);
        bytes = joined;
    }

    /**
     * Removes the bytes from start up to, not including, end.
     */
    public void delete(int start, int end) {
        // For example, delete(1, 3) on [a, b, c, d] leaves [a, d].
        byte[] rest = new byte[bytes.length - (end - start)];
        System.arraycopy(bytes, 0, rest, 0, start);
        System.arraycopy(bytes, end, rest, start, bytes.length - end);
        bytes = rest;
    }

    public byte[] toArray() {
        return bytes.clone();
    }

    public int size() {
        return bytes.length;
    }

    public byte byteAt(int index) {
        return bytes[index];
    }

    public byte[] copyRange(int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public String toHexString() {
        return toHexString(null);
    }

    /**
     * Upper-case hex, two digits a byte, with the separator between bytes; null means none.
     */
    public String toHexString(String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null)
                hex.append(separator);
            // Formatting a Byte with %X treats it as unsigned, so (byte) 0xAB prints as AB and not
            // a sign-extended value.
            hex.append(String.format(Locale.ENGLISH, "%02X", bytes[i]));
        }
        return hex.toString();
    }

    public byte asByte() {
        return (byte) asLong();
    }

    public short asShort() {
        return (short) asLong();
    }

    public int asInteger() {
        return (int) asLong();
    }

    public long asLong() {
        long value = 0;
        for (byte b : bytes) {
            // The & 0xFF stops sign extension. For example, {0x01, 0xFF} gives 0x01FF = 511. An
            // empty builder gives 0, and bytes beyond the eighth push the earliest ones out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
