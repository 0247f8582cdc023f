/*
 * Turns Java strings into C strings through the shared MAPPER_STRING instance, which generated
 * bridges use for String results.
 */
package com.brivato.sdk;

import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.WordFactory;

import java.nio.charset.StandardCharsets;

public final class NativeUtils {

    public static final StringMapper MAPPER_STRING = new StringMapper();

    public static final class StringMapper {

        /**
         * A NUL-terminated UTF-8 copy in unmanaged memory, or the null pointer for null.
         */
        public CCharPointer toNative(final String value) {
            if (value == null) {
                return WordFactory.nullPointer();
            }
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // One extra byte holds the terminator, so "é", which is two UTF-8 bytes, gets three.
            final CCharPointer pointer = UnmanagedMemory.malloc(bytes.length + 1);
            for (int i = 0; i < bytes.length; i++) {
                pointer.write(i, bytes[i]);
            }
            pointer.write(bytes.length, (byte) 0);
            return pointer;
        }
    }
}
