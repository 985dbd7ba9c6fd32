/*
 * Checks the MongoDB cursor classes against the in-memory server. It covers output cursors that
 * buffer appended records and write them in batches, input cursors that yield GloopModel or driver
 * documents, the codec storing a cursor-valued array, and the execution context closing cursors it
 * still holds. Results are read back as raw BSON, and owned clients are probed afterwards, since
 * the driver refuses a closed client with IllegalStateException.
 */
package io.toro.gloop.mongodb.cursor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.client.MongoClient;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.mongodb.InMemoryMongo;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class MongoDbCursorTest extends InMemoryMongo {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own context. The last
     * test closes it to release the cursors created with it.
     */
    private final GloopExecutionContext context = new GloopExecutionContext();

    private static void insertNames(String... names) {
        for (String name : names) documents().insertOne(new BsonDocument("name", new BsonString(name)));
    }

    /**
     * Reads raw BSON, so the names are what the server stores and not what the codec would decode.
     */
    private static List<String> storedNames() {
        return documents().find().map(document -> document.getString("name").getValue()).into(new ArrayList<>());
    }

    @Test
    void outputCursorInsertsInBatchesAndOnClose() throws Exception {
        MongoClient owned = newClient();
        MongoDbGloopModelOutputCursor cursor = new MongoDbGloopModelOutputCursor(owned,
                owned.getDatabase("test").getCollection("records", GloopModel.class), null, 2, null, true, context);
        // With a batch size of 2, the counts trace the buffering: after a nothing is written (0),
        // after b the batch of two is flushed (2), and c waits in the buffer (2).
        List<Long> counts = new ArrayList<>();
        for (String name : List.of("a", "b", "c")) {
            cursor.getValue().addChild(new GloopString("name", name));
            cursor.append();
            counts.add(documents().countDocuments());
        }
        assertEquals(List.of(0L, 2L, 2L), counts);

        // Closing writes the buffered c and closes the owned client, as the last assertion checks.
        cursor.close();

        assertEquals(List.of("a", "b", "c"), storedNames());
        assertEquals(3, cursor.size());
        assertThrows(IllegalStateException.class, () -> owned.listDatabaseNames().first());
    }

    @Test
    void bulkWriteCursorAppliesBatchesAndTheRestOnClose() {
        insertNames("a", "b");
        MongoDbBulkWriteOutputCursor<WriteModel<Document>> cursor = new MongoDbBulkWriteOutputCursor<>(null,
                database.getCollection("records"), null, 2, false, new BulkWriteOptions(), context);
        // Snapshots after each append. The insert alone stays buffered, so the store still holds a
        // and b. The update fills the batch of 2, so both apply (a2, b, c). The delete stays
        // buffered until close, which leaves a2 and c.
        List<List<String>> seen = new ArrayList<>();
        for (WriteModel<Document> model : List.of(new InsertOneModel<>(new Document("name", "c")),
                new UpdateOneModel<Document>(Filters.eq("name", "a"), Updates.set("name", "a2")),
                new DeleteOneModel<Document>(Filters.eq("name", "b")))) {
            cursor.setValue(model);
            cursor.append();
            seen.add(storedNames());
        }
        assertEquals(List.of(List.of("a", "b"), List.of("a2", "b", "c"), List.of("a2", "b", "c")), seen);

        cursor.close();

        assertEquals(List.of("a2", "c"), storedNames());
        assertEquals(3, cursor.size());
        // An output cursor is expected to refuse iteration.
        assertThrows(IllegalArgumentException.class, cursor::iterator);
    }

    @Test
    void modelInputCursorReadsRecordsFromTemplateOrNewModel() {
        insertNames("a", "b");
        GloopModel template = new GloopModel("person", true);
        template.addChild(new GloopString("name", "unknown"));
        template.addChild(new GloopString("source", "template"));

        // Each record is built from the template: the stored name replaces "unknown", source keeps
        // its template value, and the model takes the template's name person. The template itself
        // stays unchanged.
        List<GloopModel> records = new ArrayList<>();
        new MongoDbGloopModelInputCursor(null, models().find().iterator(), template, false, context)
                .iterator().forEachRemaining(record -> records.add((GloopModel) record));

        assertEquals(2, records.size());
        assertEquals("person", records.get(1).getName());
        assertEquals("b", records.get(1).get("name"));
        assertEquals("template", records.get(1).get("source"));
        assertEquals("unknown", template.get("name"));

        // Without a template, each record is a new model named record that holds only the stored
        // fields, so source is absent and reads as null.
        MongoDbGloopModelInputCursor plain = new MongoDbGloopModelInputCursor(null, models().find().iterator(), null, false, context);
        plain.nextRecord();
        assertEquals("record", plain.getValue().getName());
        assertEquals("a", plain.getValue().get("name"));
        assertNull(plain.getValue().get("source"));
    }

    @Test
    void modelInputCursorClosesAtEndWarnsOnceAndRefusesAppend() {
        insertNames("a");
        MongoDbGloopModelInputCursor cursor = new MongoDbGloopModelInputCursor(null, models().find().iterator(), null, false, context);
        cursor.nextRecord();
        assertFalse(cursor.hasNext());

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer so warnings can be counted, and it is restored in
        // finally even if a call throws.
        System.setErr(new PrintStream(log, true));
        try {
            cursor.nextRecord();
            cursor.nextRecord();
        } finally {
            System.setErr(err);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. The two extra reads past the end must log the closed warning
        // exactly once.
        assertEquals(1, log.toString().split("after it has already been closed", -1).length - 1);
        // Reading past the end leaves the last record as the current value.
        assertEquals("a", cursor.getValue().get("name"));

        // append on an input cursor fails with an unchecked exception wrapping a GloopException.
        RuntimeException refused = assertThrows(RuntimeException.class, cursor::append);
        assertInstanceOf(GloopException.class, refused.getCause());
    }

    @Test
    void inputCursorIteratesDriverDocuments() {
        insertNames("a", "b");
        List<String> names = new ArrayList<>();
        MongoDbInputCursor<Document> cursor = new MongoDbInputCursor<>(null, database.getCollection("records").find().iterator(), false, context);
        for (Object document : cursor) {
            names.add(((Document) document).getString("name"));
        }
        assertEquals(List.of("a", "b"), names);
        assertFalse(cursor.hasNext());
        // After the for-each loop has used up the cursor, nextRecord leaves the last document (b)
        // as the value instead of clearing it.
        cursor.nextRecord();
        assertEquals("b", cursor.getValue().getString("name"));
    }

    @Test
    void codecDrainsCursorIntoStoredArray() {
        insertNames("a", "b");
        GloopModel summary = new GloopModel("summary", true);
        GloopModel people = new GloopModel("people", true);
        people.setArray(true);
        // The array property holds a live input cursor rather than a list of models.
        people.setValue(new MongoDbGloopModelInputCursor(null, models().find().iterator(), null, false, context));
        summary.addChild(people);

        // Encoding through the codec drains the cursor, so the stored people field is a BSON array
        // of both records in read order.
        database.getCollection("summaries", GloopModel.class).insertOne(summary);

        BsonArray stored = database.getCollection("summaries", BsonDocument.class).find().first().getArray("people");
        assertEquals(List.of("a", "b"), stored.stream().map(v -> v.asDocument().getString("name").getValue()).toList());
    }

    @Test
    void closingTheContextClosesCursorsLeftOpen() throws Exception {
        insertNames("a", "b");
        MongoClient owned = newClient();
        MongoDbInputCursor<Document> input = new MongoDbInputCursor<>(owned,
                owned.getDatabase("test").getCollection("records").find().batchSize(1).iterator(), true, context);
        input.nextRecord();
        MongoDbGloopModelOutputCursor output = new MongoDbGloopModelOutputCursor(null, models(), null, null, false, context);
        output.getValue().addChild(new GloopString("name", "c"));
        output.append();

        // Closing the context is expected to write the output cursor's pending c and to close the
        // input cursor's owned client.
        context.close();

        assertEquals(List.of("a", "b", "c"), storedNames());
        assertThrows(IllegalStateException.class, () -> owned.listDatabaseNames().first());
    }
}
