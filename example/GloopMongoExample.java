/*
 * Example: does what a service of the engine does with the codec and the cursors, against the
 * MongoDB server whose connection string is the argument, and prints what the server holds.
 */
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.WriteModel;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.mongodb.GloopMongoCodec;
import io.toro.gloop.mongodb.cursor.MongoDbBulkWriteOutputCursor;
import io.toro.gloop.mongodb.cursor.MongoDbGloopModelInputCursor;
import io.toro.gloop.mongodb.cursor.MongoDbGloopModelOutputCursor;
import io.toro.gloop.mongodb.cursor.MongoDbInputCursor;
import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.bson.BsonDocumentWrapper;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * Runs seven printed steps against the server whose connection string is args[0], in database
 * example: writes GloopModels through an output cursor, reads them back through an input cursor,
 * applies insert, update and delete models through a bulk cursor, lists the raw Documents, and
 * stores a model whose array value is an input cursor.
 */
public class GloopMongoExample {

    /**
     * One codec instance serves both the registry the client uses and json(), so printed output is
     * encoded the same way the server receives it.
     */
    private static final GloopMongoCodec codec = new GloopMongoCodec();

    public static void main(String[] args) throws IOException {
        // Registries are consulted in order, so GloopModel resolves to the Gloop codec while
        // Document, filters and updates fall through to the driver's defaults.
        CodecRegistry registry = CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(codec),
                MongoClientSettings.getDefaultCodecRegistry());
        // Created outside the try so the finally block can close it whether the steps succeed or
        // throw.
        GloopExecutionContext context = new GloopExecutionContext();
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException here, before any
        // connection is made, and the finally block still runs.
        try (MongoClient client = MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(args[0])).codecRegistry(registry).build())) {
            MongoDatabase database = client.getDatabase("example");
            // The same people collection is opened twice: as GloopModel, decoded by the Gloop
            // codec, and as Document, decoded by the driver, for steps 4 and 5.
            MongoCollection<GloopModel> people = database.getCollection("people", GloopModel.class);
            MongoCollection<Document> documents = database.getCollection("people");
            MongoCollection<GloopModel> summaries = database.getCollection("summaries", GloopModel.class);
            // Dropping both collections first makes every count printed below reflect this run
            // alone.
            people.drop();
            summaries.drop();
            System.out.println("1. Connected to " + args[0] + " with GloopMongoCodec before the driver's codecs");

            System.out.println("2. Writing three records through MongoDbGloopModelOutputCursor in batches of two");
            MongoDbGloopModelOutputCursor output = new MongoDbGloopModelOutputCursor(null, people, null, 2, null, false, context);
            String[][] rows = {{"Ada", "London"}, {"Grace", "New York"}, {"Alan", "Manchester"}};
            for (int i = 0; i < rows.length; i++) {
                // Each pass fills whatever record getValue returns, then append hands it to the
                // cursor.
                GloopModel record = output.getValue();
                record.addChild(new GloopString("name", rows[i][0]));
                record.addChild(new GloopInteger("age", 30 + i));
                // Balances are 100.50 times i+1, giving 100.50, 201.00 and 301.50 with two decimal
                // places kept.
                record.addChild(new GloopBigDecimal("balance", new BigDecimal("100.50").multiply(BigDecimal.valueOf(i + 1))));
                // Only Grace, at i = 1, is inactive.
                record.addChild(new GloopBoolean("active", i != 1));
                GloopModel address = new GloopModel("address", true);
                address.addChild(new GloopString("city", rows[i][1]));
                record.addChild(address);
                // tags is an array property; leftShift starts a list on its first call, giving
                // staff plus team-0, team-1, team-0 for i = 0, 1, 2.
                GloopObjectObject tags = new GloopObjectObject("tags");
                tags.setArray(true);
                tags.leftShift("staff");
                tags.leftShift("team-" + (i % 2));
                record.addChild(tags);
                output.append();
                System.out.println("   appended " + rows[i][0] + ": the server holds " + people.countDocuments() + " records");
            }
            output.close();
            System.out.println("   closed: the server holds " + people.countDocuments() + " records");

            System.out.println("3. Reading them back through MongoDbGloopModelInputCursor, with a template that adds \"source\"");
            GloopModel template = new GloopModel("person", true);
            template.addChild(new GloopString("source", "example"));
            // The cursor is consumed by a for-each, so each record arrives as Object and is cast
            // for json.
            for (Object record : new MongoDbGloopModelInputCursor(null, people.find().iterator(), template, false, context)) {
                System.out.println("   " + json((GloopModel) record));
            }

            System.out.println("4. Inserting Edsger, updating Ada's age to 37 and deleting Alan through MongoDbBulkWriteOutputCursor");
            MongoDbBulkWriteOutputCursor<WriteModel<Document>> bulk = new MongoDbBulkWriteOutputCursor<>(null, documents, null, 2, false,
                    new BulkWriteOptions(), context);
            // From three records, inserting one and deleting one leaves three: Ada at 37, Grace
            // and Edsger.
            for (WriteModel<Document> model : List.of(new InsertOneModel<>(new Document("name", "Edsger").append("age", 40)),
                    new UpdateOneModel<Document>(Filters.eq("name", "Ada"), Updates.set("age", 37)),
                    new DeleteOneModel<Document>(Filters.eq("name", "Alan")))) {
                bulk.setValue(model);
                bulk.append();
            }
            bulk.close();
            System.out.println("   cursor size " + bulk.size() + ": the server holds " + people.countDocuments() + " records");

            System.out.println("5. The collection afterwards, read as Documents through MongoDbInputCursor");
            // Read through the Document collection, so toJson shows the BSON as the driver decodes
            // it, without the Gloop codec.
            for (Object document : new MongoDbInputCursor<>(null, documents.find().iterator(), false, context)) {
                System.out.println("   " + ((Document) document).toJson());
            }

            System.out.println("6. Storing a summary whose array \"people\" is an input cursor over the collection");
            GloopModel summary = new GloopModel("summary", true);
            summary.addChild(new GloopString("title", "everyone"));
            GloopModel everyone = new GloopModel("people", true);
            // setArray must precede setValue: on a model that is not an array, setValue casts its
            // argument to GloopModel and merges its properties instead of storing it as the
            // elements.
            everyone.setArray(true);
            everyone.setValue(new MongoDbGloopModelInputCursor(null, people.find().iterator(), null, false, context));
            summary.addChild(everyone);
            summaries.insertOne(summary);
            // Reads back through the Gloop codec, showing what the stored people array decodes to.
            for (GloopModel stored : summaries.find()) {
                System.out.println("   " + json(stored));
            }
        } finally {
            // Closes every Closeable registered with the context, after try-with-resources has
            // already closed the client.
            context.close();
            System.out.println("7. Context closed, and with it every cursor still open");
        }
    }

    private static String json(GloopModel model) {
        // BsonDocumentWrapper encodes the model through the codec only when toJson is called, so
        // no server round trip is involved.
        return new BsonDocumentWrapper<>(model, codec).toJson();
    }
}
