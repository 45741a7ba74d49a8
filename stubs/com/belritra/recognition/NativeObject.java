// Stand-in for the native recognition library's handle base class: an object known to Native by a handle.
package com.belritra.recognition;

public abstract class NativeObject {
    protected long handle;

    protected NativeObject(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    protected abstract void release(long nativeHandle);
}
