package io.toro.gloop.object.cursor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

/**
 * Iterates over the records of a cursor.
 */
public class GloopCursorIterator implements Iterator<Object> {

    private final GloopCursor cursor;
    private final boolean closeAtEnd;

    /**
     * @param cursor the cursor to read
     * @param closeAtEnd <code>true</code> if the iterator should close the cursor once it has no
     *                   more records
     */
    public GloopCursorIterator(GloopCursor cursor, boolean closeAtEnd) {
        this.cursor = cursor;
        this.closeAtEnd = closeAtEnd;
    }

    @Override
    public boolean hasNext() {
        // Every hasNext call made at the end closes the cursor again, so close may run more than
        // once.
        boolean hasNext = cursor.hasNext();
        if (!hasNext && closeAtEnd) {
            try {
                cursor.close();
            } catch (IOException e) {
                // Iterator.hasNext cannot throw a checked exception, so the IOException is
                // wrapped.
                throw new UncheckedIOException(e);
            }
        }
        return hasNext;
    }

    @Override
    public Object next() {
        // next does not check hasNext; what happens past the end is up to the cursor's nextRecord.
        cursor.nextRecord();
        return cursor.getValue();
    }
}
