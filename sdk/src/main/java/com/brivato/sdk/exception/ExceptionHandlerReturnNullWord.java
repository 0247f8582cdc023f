package com.brivato.sdk.exception;

import com.oracle.svm.core.Uninterruptible;

import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.word.PointerBase;
import org.graalvm.word.WordFactory;

/**
 * For entry points that return a pointer: an exception thrown by the Java call gives the null
 * pointer.
 */
public final class ExceptionHandlerReturnNullWord implements CEntryPoint.ExceptionHandler {

    /**
     * Native Image requires an entry point's exception handler to be uninterruptible, so it must
     * not allocate.
     */
    @Uninterruptible(reason = "Exception handler")
    static PointerBase handle(final Throwable throwable) {
        // C cannot tell this from a Java method that returned null.
        return WordFactory.nullPointer();
    }
}
