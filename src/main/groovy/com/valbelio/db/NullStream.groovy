/*
 * Output stream that accepts every write and keeps nothing.
 */
package com.valbelio.db

/**
 * An OutputStream that discards everything written to it.
 */
class NullStream extends OutputStream {
    /**
     * The inherited array writes from OutputStream call this once per byte, so their bytes are
     * dropped too.
     */
    public void write(int b) {
        // does nothing.
    }
}
