package com.brivato.sdk.javac;

import org.graalvm.nativeimage.ObjectHandle;
import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.struct.CField;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.word.PointerBase;

import java.util.Collections;
import java.util.List;

/**
 * The C struct that carries a Java object to C: a handle of the object, which C code passes back
 * unchanged. The generated CStruct interfaces extend it, and their structs start with this one.
 */
@CContext(JavaObjectHandler.Directives.class)
@CStruct("dxfg_java_object_handler")
public interface JavaObjectHandler<T> extends PointerBase {

    /**
     * Getter and setter map the same field. Because generated structs start with this one, it lies
     * at the same offset in each.
     */
    @CField("java_object_handle")
    ObjectHandle getJavaObjectHandle();

    @CField("java_object_handle")
    void setJavaObjectHandle(ObjectHandle handle);

    /**
     * The header lies in sdk/include, which the native compiler must have on its include path.
     */
    final class Directives implements CContext.Directives {
        @Override
        public List<String> getHeaderFiles() {
            // Angle brackets make the C preprocessor search the include path rather than the
            // including file's folder.
            return Collections.singletonList("<dxfg_java_object_handler.h>");
        }
    }
}
