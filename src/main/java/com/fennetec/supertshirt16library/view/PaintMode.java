package com.fennetec.supertshirt16library.view;

/**
 * 画笔模式
 */
public enum PaintMode {

    /**
     * 画笔
     */
    PAINT,
    /**
     * 橡皮擦
     */
    ERASE
}
