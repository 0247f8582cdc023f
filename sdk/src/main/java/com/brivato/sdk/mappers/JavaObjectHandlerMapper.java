package com.brivato.sdk.mappers;

import com.brivato.sdk.javac.JavaObjectHandler;

import org.graalvm.nativeimage.ObjectHandles;
import org.graalvm.nativeimage.UnmanagedMemory;
import org.graalvm.word.WordFactory;

/**
 * Moves Java objects to C and back through global object handles. A subclass gives the size of
 * its struct V.
 */
public abstract class JavaObjectHandlerMapper<T, V extends JavaObjectHandler<T>> {

    /**
     * At least the size of V's struct; only the handle field is ever set, the rest stays as malloc
     * left it.
     */
    protected abstract int getSizeJavaObjectHandler();

    /**
     * Unmanaged memory holding a new global handle of the object, or the null pointer for null.
     * The caller gives it back through release.
     */
    public V toNative(final T javaObject) {
        if (javaObject == null) {
            return WordFactory.nullPointer();
        }
        final V nativeObject = UnmanagedMemory.malloc(getSizeJavaObjectHandler());
        // The global handle keeps the object reachable until release destroys it.
        nativeObject.setJavaObjectHandle(ObjectHandles.getGlobal().create(javaObject));
        return nativeObject;
    }

    public T toJava(final V nativeObject) {
        // The handle stays valid, so the same pointer can be read many times until release.
        if (nativeObject.isNull()) {
            return null;
        }
        return ObjectHandles.getGlobal().get(nativeObject.getJavaObjectHandle());
    }

    public void release(final V nativeObject) {
        if (nativeObject.isNull()) {
            return;
        }
        // The handle is read before the memory is freed. After release, the pointer must not be
        // passed to toJava or release again.
        ObjectHandles.getGlobal().destroy(nativeObject.getJavaObjectHandle());
        UnmanagedMemory.free(nativeObject);
    }
}
