/*
 * Reads GloopModel records from a driver cursor one at a time, wrapping each in a fresh record
 * model. When the driver cursor runs out, this cursor closes itself, together with the client when
 * closeClient is set. hasNext and nextRecord share one lock, and after close every hasNext call
 * reports no records.
 */
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.cursor.AbstractOutputCursor;
import io.toro.gloop.object.cursor.GloopCursorIterator;
import io.toro.gloop.object.property.GloopModel;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbGloopModelInputCursor extends AbstractOutputCursor {

    private static Logger logger = LoggerFactory.getLogger(MongoDbGloopModelInputCursor.class);

    private MongoClient mongoClient;
    private MongoCursor<GloopModel> cursor;
    /**
     * Set once by close and never cleared, so the records can be read through only once.
     */
    private boolean stopped = false;
    private final Object lock = new Object();
    private boolean closeClient;

    public MongoDbGloopModelInputCursor(MongoClient mongoClient, MongoCursor<GloopModel> cursor,
                                        GloopModel modelTemplate, boolean closeClient, GloopExecutionContext context) {
        super(modelTemplate, context);
        this.mongoClient = mongoClient;
        this.cursor = cursor;
        this.closeClient = closeClient;
    }

    @Override
    public boolean hasNext() {
        if (stopped) return false;
        synchronized (lock) {
            boolean hasNext = cursor.hasNext();
            // Running out triggers close, which releases the driver cursor without waiting for the
            // caller.
            if (!hasNext) close();
            return hasNext;
        }
    }

    @Override
    public void nextRecord() {
        synchronized (lock) {
            if (stopped) {
                // The warning is keyed so it is logged once, not on every late call.
                getContext().warnOnce(null, logger, "mongoHasNextAfterClose", "Something called MongoDbGloopModelInputCursor.nextRecord() "
                        + "after it has already been closed. These cursors can be iterated over once only");
                return;
            }
            // Calling hasNext while holding the lock works because Java monitors are reentrant; it
            // may also close the cursor when nothing remains.
            if (this.hasNext()) {
                if (getModelTemplate() != null) {
                    // If there is a template then use it
                    setCurrentValue(getModelTemplate().clone());
                } else {
                    // Each record is a GloopModel
                    setCurrentValue(new GloopModel("record", true));
                }
                // The record decoded by the driver becomes the value of the wrapper model.
                getCurrentValue().setValue(cursor.next());
            }
        }
    }

    public void append()  {
        throw new RuntimeException(new GloopException(getContext(), "This cursor is for reading only"));
    }

    public long size() {
        // Reports -1 in place of a count.
        return -1;
    }

    /**
     * Closes the input cursor and the mongo client it is bound to if any.
     */
    @Override
    public void close() {
        // close may be called more than once, for example first from hasNext and then by the
        // caller; only the first call does anything.
        if (!stopped) {
            stopped = true;
            cursor.close();
            // closeClient set to true requires a non-null client.
            if (closeClient) {
                mongoClient.close();
            }
        }
    }

    public Iterator iterator() {
        return new GloopCursorIterator(this, false);
    }

}
