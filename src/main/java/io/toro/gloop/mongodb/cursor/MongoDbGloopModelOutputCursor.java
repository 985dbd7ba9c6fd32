/*
 * Buffers GloopModel records appended by the caller and inserts them with insertMany once
 * batchSize have gathered (10000 by default), inside the client session when one is given. The
 * caller fills getCurrentValue and then calls append, which queues that model and starts a fresh
 * one. close inserts whatever is left and then closes the client if closeClient is set. With
 * batchSize 3, seven appends produce two inserts of three, and close inserts the last one.
 */
package io.toro.gloop.mongodb.cursor;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.AbstractOutputCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MongoDbGloopModelOutputCursor extends AbstractOutputCursor {


    private MongoClient mongoClient;
    private MongoCollection<GloopModel> collection;
    private List<GloopModel> modelList = new ArrayList<>();
    private int batchSize = 10000;
    private int counter = 0;
    private ClientSession clientSession;
    private boolean closeClient;

    public MongoDbGloopModelOutputCursor(MongoClient mongoClient, MongoCollection<GloopModel> collection,
                                         GloopModel referenceModel, ClientSession clientSession, boolean closeClient, GloopExecutionContext context) {
        super(referenceModel, context);
        this.mongoClient = mongoClient;
        this.collection = collection;
        this.clientSession = clientSession;
        this.closeClient = closeClient;
    }

    public MongoDbGloopModelOutputCursor(MongoClient mongoClient, MongoCollection<GloopModel> collection,
                                         GloopModel referenceModel, int batchSize, ClientSession clientSession, boolean closeClient, GloopExecutionContext context) {
        super(referenceModel, context);
        this.mongoClient = mongoClient;
        this.collection = collection;
        this.batchSize = batchSize;
        this.clientSession = clientSession;
        this.closeClient = closeClient;
    }

    public void append()  {
        // The size counts every appended record, including those not yet inserted.
        setSize(getSize()+1);
        modelList.add(getCurrentValue());
        // The queued model is kept as it is, so a new current model is needed for the caller to
        // fill next.
        setCurrentValue(new GloopModel("mongoCursor", true));
        counter++;
        // With a batchSize of 1 or less, every append inserts at once.
        if (counter >= batchSize) {
            if (clientSession != null) {
                collection.insertMany(clientSession, modelList);
            } else {
                collection.insertMany(modelList);
            }
            // A new list is started rather than clearing the one just passed to insertMany.
            modelList = new ArrayList<>();
            counter = 0;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Write the remaining contents of the list
            if (counter > 0) {
                if (clientSession != null) {
                    collection.insertMany(clientSession, modelList);
                } else {
                    collection.insertMany(modelList);
                }
                modelList = new ArrayList<>();
                counter = 0;
            }
        } finally {
            // The client is closed only when this cursor owns it, even if the write fails.
            if (mongoClient != null && closeClient) mongoClient.close();
        }
    }
}
