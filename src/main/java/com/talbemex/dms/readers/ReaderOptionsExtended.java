/*
 * Binary values live in their own map, apart from ReaderOptions' values. Arrays are stored as
 * given, a repeated key replaces them, and unknown keys read as null.
 */
package com.talbemex.dms.readers;

import java.util.HashMap;

/**
 * Reader options that can also carry binary values.
 */
public class ReaderOptionsExtended extends ReaderOptions {
    private final HashMap<String, byte[]> byteValues = new HashMap<String, byte[]>();

    public byte[] getValueBytes(String key) {
        return byteValues.get(key);
    }

    public void setValue(String key, byte[] value) {
        byteValues.put(key, value);
    }
}
