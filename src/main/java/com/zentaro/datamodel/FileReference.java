/*
 * Holds a filename, a local-file flag and an untyped cached value. A new reference is always
 * marked local. getName yields the filename only while the reference is local, and returns null
 * once setLocalfile(false) is called.
 */
package com.zentaro.datamodel;

public class FileReference {

    boolean localfile;
    String filename;

    Object cachedValue;

    public FileReference(String aFilename) {
        setFilename(aFilename);
        localfile = true;
    }

    public Object getCachedValue() {
        return cachedValue;
    }

    public String getFilename() {
        return filename;
    }

    public String getName() {
        return isLocalfile() ? getFilename() : null;
    }

    public boolean isLocalfile() {
        return localfile;
    }

    public void setCachedValue(Object aCachedValue) {
        cachedValue = aCachedValue;
    }

    public void setFilename(String aFilename) {
        filename = aFilename;
    }

    public void setLocalfile(boolean aLocalfile) {
        localfile = aLocalfile;
    }
}
