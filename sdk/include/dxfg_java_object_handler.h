#ifndef DXFG_JAVA_OBJECT_HANDLER_H
#define DXFG_JAVA_OBJECT_HANDLER_H

#include <stdint.h>
#include <graal_isolate.h>

// Carries a Java object to C: a handle that C code passes back unchanged.
typedef struct dxfg_java_object_handler {
    void* java_object_handle;
} dxfg_java_object_handler;

#endif // DXFG_JAVA_OBJECT_HANDLER_H
