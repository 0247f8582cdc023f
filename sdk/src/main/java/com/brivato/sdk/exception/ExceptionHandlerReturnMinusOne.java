package com.brivato.sdk.exception;

import com.oracle.svm.core.Uninterruptible;

import org.graalvm.nativeimage.c.function.CEntryPoint;

/**
 * For entry points that return a number: an exception thrown by the Java call gives -1.
 */
public final class ExceptionHandlerReturnMinusOne implements CEntryPoint.ExceptionHandler {

    /** What the entry point of a void method returns when the call succeeds. */
    public static final int EXECUTE_SUCCESSFULLY = 0;

    /**
     * Native Image requires an entry point's exception handler to be uninterruptible, so it must
     * not allocate.
     */
    @Uninterruptible(reason = "Exception handler")
    static int handle(final Throwable throwable) {
        // -1 differs from EXECUTE_SUCCESSFULLY, so C can tell a failed void call.
        return -1;
    }
}
