package io.toro.gloop.object.cursor;

import java.io.Closeable;

/**
 * A stream of records that is read with hasNext and nextRecord, or written by setting the current
 * record and calling append. Cursors are closed when done, by their caller or their context.
 */
public interface GloopCursor extends Closeable, Iterable {

    /**
     * @return <code>true</code> if there is another record to read
     */
    boolean hasNext();

    /**
     * Moves to the next record, which getValue then returns
     */
    void nextRecord();

    /**
     * @return the current record
     */
    Object getValue();

    /**
     * Writes the current record
     */
    void append();

    /**
     * @return the number of records written, or what the cursor answers when it cannot tell
     */
    long size();
}
