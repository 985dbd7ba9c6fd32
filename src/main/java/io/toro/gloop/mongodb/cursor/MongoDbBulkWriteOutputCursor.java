package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.WriteModel;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A cursor designed to take instances of <code>WriteModel</code> in order
 * to execute a bulk write operation in a MongoDB database.</p>
 * <p>Collects write models and sends them in one bulkWrite call each time batchSize of them have
 * been appended. Anything left over is sent on close.</p>
 */
public class MongoDbBulkWriteOutputCursor <T extends WriteModel> implements GloopCursor {

    private MongoClient mongoClient;
    private MongoCollection mongoCollection;
    private ClientSession clientSession;
    private BulkWriteOptions options;
    private List<T> writeModels = new ArrayList<>();
    private boolean stopped = false;
    private T value;
    private int batchSize;
    private int counter = 0;
    private long size = 0;
    private boolean closeClient;

    /**
     * Create an instance of this cursor that will write the records as bulk writes in bulks of the defined size
     * @param mongoClient usually <code>null</code>, unless the cursor owns the mongo client
     * @param mongoCollection the collection on which the bulk write will be executed
     * @param clientSession an optional client session object if the process is part of a transaction
     * @param batchSize the number of records to include in each bulk write operation
     * @param closeClient if the cursor should close the mongo client
     * @param options bulk write options
     * @param context the current Gloop execution context
     */
    public MongoDbBulkWriteOutputCursor(MongoClient mongoClient, MongoCollection mongoCollection,
                                        ClientSession clientSession, int batchSize, boolean closeClient, BulkWriteOptions options,
                                        GloopExecutionContext context) {
        this.mongoClient = mongoClient;
        this.mongoCollection = mongoCollection;
        this.clientSession = clientSession;
        this.options = options;
        this.batchSize = batchSize;
        this.closeClient = closeClient;
        // Register this cursor
        if (context != null) context.addCloseable(this);
    }

    @Override
    public boolean hasNext() {
        return false;  // This is a write-only cursor
    }

    @Override
    public void nextRecord() {
        // Not relevant for a write-only cursor
    }

    /**
     * Returns the most recently set current value, which is an object representing the write model
     * @return the MongoDB write model object
     */
    @Override
    public T getValue() {
        return value;
    }

    /**
     * Sets the current value of the cursor to the supplied object
     * @param value a <code>WriteModel</code> object
     */
    public void setValue(Object value) {
        // Unchecked cast: a value that is not a T only fails later, when the driver handles the
        // batch.
        this.value = (T) value;
    }

    public void append() {
        writeModels.add(getValue());

        // With batchSize 0 or less, every append sends its own one-model bulk write. With 500,
        // appends 500, 1000 and so on each send a batch.
        if (++counter >= batchSize) {
            if (clientSession != null) {
                mongoCollection.bulkWrite(clientSession, writeModels, options);
            } else {
                mongoCollection.bulkWrite(writeModels, options);
            }
            // A fresh list is made instead of clearing the old one, so the list already passed to
            // the driver is not changed afterwards.
            writeModels = new ArrayList<>();
            counter = 0;
        }
        // The size counts every model appended, including those already written.
        size++;
    }

    public long size() {
        return size;
    }

    @Override
    public void close() {
        try {
            // Only sends unwritten models; bulkWrite would reject an empty list.
            if (counter > 0) {
                if (clientSession != null) {
                    mongoCollection.bulkWrite(clientSession, writeModels, options);
                } else {
                    mongoCollection.bulkWrite(writeModels, options);
                }
                writeModels = new ArrayList<>();
                counter = 0;
            }
        } finally {
            // The client is closed only if it was given and closeClient is set, even if the write fails.
            if (mongoClient != null && closeClient) mongoClient.close();
        }
    }

    public Iterator iterator() {
        throw new IllegalArgumentException("Cannot iterate over an output cursor");
    }
}
