/*
 * Single shared function object that maps one byte to its two-digit hex text.
 */
package com.albetro.real_download_manager;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexByteFormatter extends Lambda implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        // Any Number is narrowed to a byte, so 255 becomes -1 and prints as ff.
        return invoke(((Number) p1).byteValue());
    }

    // Formats a byte as two lowercase hex digits
    public final CharSequence invoke(byte it) {
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
        return format;
    }
}
