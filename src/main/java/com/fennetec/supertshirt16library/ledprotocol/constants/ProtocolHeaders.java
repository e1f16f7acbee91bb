package com.fennetec.supertshirt16library.ledprotocol.constants;

/**
 * A reply starts with the type byte of the command it answers: these are the types LedCommands
 * writes.
 */
public class ProtocolHeaders {
    public static final byte[] HEADERS = {
            0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x12,
            0x13, (byte) 0x80
    };
}
