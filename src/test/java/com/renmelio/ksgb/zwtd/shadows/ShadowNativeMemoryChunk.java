/*
 * Replaces the native methods of Fresco's NativeMemoryChunk with sun.misc.Unsafe calls, so each
 * chunk is raw off-heap memory addressed by a long. Allocation returns an Unsafe address, and free
 * releases it. The copy methods move bytes between that memory and Java byte arrays, and byte
 * reads go straight to the address.
 */
package com.renmelio.ksgb.zwtd.shadows;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The host can't load Fresco's libimagepipeline.so, which holds the native side of NativeMemoryChunk
 * (the buffer every fetched image is read into); this does its malloc, free and memcpy on the JVM.
 */
@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
    /**
     * Read from the private field theUnsafe by reflection in the static block; any failure there
     * is rethrown and fails class loading.
     */
    private static final Unsafe U;
    /**
     * The offset of element 0 inside a byte[]. Adding offset gives the position of array[offset]
     * for copyMemory.
     */
    private static final long BASE = Unsafe.ARRAY_BYTE_BASE_OFFSET;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            U = (Unsafe) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        // allocateMemory leaves the new memory uninitialised.
        return U.allocateMemory(size);
    }

    @Implementation
    protected static void nativeFree(long address) {
        U.freeMemory(address);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        U.copyMemory(null, address, array, BASE + offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        U.copyMemory(array, BASE + offset, null, address, count);
    }

    @Implementation
    protected static void nativeMemcpy(long dst, long src, int count) {
        U.copyMemory(dst, src, count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        return U.getByte(address);
    }
}
