/*
 * Generic read-only wrapper over a driver MongoCursor that exposes each document as the cursor's
 * value. nextRecord goes through hasNext, which closes the driver cursor once no documents remain,
 * and closes the client too when closeClient is set.
 */
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.cursor.GloopCursorIterator;

import java.util.Iterator;

public class MongoDbInputCursor<T> implements GloopCursor {

    private MongoClient mongoClient;
    private MongoCursor<T> cursor;
    private boolean stopped = false;
    private final Object lock = new Object();
    private T value;
    private GloopExecutionContext context;
    private boolean closeClient;

    public MongoDbInputCursor(MongoClient mongoClient, MongoCursor<T> cursor, boolean closeClient,
                              GloopExecutionContext context) {
        this.mongoClient = mongoClient;
        this.cursor = cursor;
        this.closeClient = closeClient;
        if (context != null) context.addCloseable(this);
        this.context = context;
    }

    @Override
    public boolean hasNext() {
        synchronized (lock) {
            // Once closed, the driver cursor must not be asked again.
            if (stopped) return false;
            boolean hasNext = cursor.hasNext();
            if (!hasNext) close();
            return hasNext;
        }
    }

    @Override
    public void nextRecord() {
        if (this.hasNext()) {
            // Once no records remain, value keeps the last record instead of becoming null.
            value = cursor.next();
        }
    }

    /**
     * The cast to T is unchecked and cannot fail here; a wrong type surfaces only where the value
     * is used.
     */
    public void setValue(Object value) {
        this.value = (T) value;
    }


    @Override
    public T getValue() {
        return value;
    }

    public void append() {
        throw new RuntimeException(new GloopException(context, "This cursor is for reading only"));
    }

    public long size() {
        // Reports 0 in place of a count.
        return 0;
    }

    @Override
    public void close() {
        // Only the first close does anything; later calls are ignored.
        if (!stopped) {
            stopped = true;
            cursor.close();
            if (closeClient) {
                mongoClient.close();
            }
        }
    }

    public Iterator iterator() {
        return new GloopCursorIterator(this, false);
    }
}
