/*
 * Runs one in-memory MongoDB server for each test class and gives subclasses a client, the "test"
 * database and helpers over a shared "records" collection. start binds the server before building
 * any client, because newClient reads the connection string it stores. stop closes the client
 * before shutting the server down. Every test begins with that database dropped.
 */
package io.toro.gloop.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import org.bson.BsonDocument;
import org.bson.codecs.configuration.CodecRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts mongo-java-server's in-memory backend for the tests, with clients whose codec registry
 * puts GloopMongoCodec before the driver's defaults, as the engine's services do.
 */
public abstract class InMemoryMongo {

    /**
     * One codec instance is registered in every client that newClient builds, so all clients
     * encode and decode GloopModel the same way.
     */
    protected static final GloopMongoCodec codec = new GloopMongoCodec();
    private static MongoServer server;
    private static String connectionString;
    protected static MongoClient client;
    protected static MongoDatabase database;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Kept so that newClient can open further clients against this same server.
        connectionString = server.bindAndGetConnectionString();
        client = newClient();
        database = client.getDatabase("test");
    }

    @AfterAll
    static void stop() {
        client.close();
        server.shutdown();
    }

    @BeforeEach
    void emptyDatabase() {
        // Dropping before each test keeps records written by one test out of the next.
        database.drop();
    }

    protected static MongoClient newClient() {
        // fromRegistries asks the registries in order, so GloopModel is handled by the codec and
        // other types fall through to the driver defaults. Each returned client belongs to the
        // caller, which must close it.
        return MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(connectionString))
                .codecRegistry(CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(codec),
                        MongoClientSettings.getDefaultCodecRegistry()))
                .build());
    }

    protected static MongoCollection<GloopModel> models() {
        return database.getCollection("records", GloopModel.class);
    }

    /**
     * This reads the same collection as models, but as raw BSON, so tests can check what the codec
     * actually stored.
     */
    protected static MongoCollection<BsonDocument> documents() {
        return database.getCollection("records", BsonDocument.class);
    }

    protected static GloopObject property(GloopModel model, String name) {
        // Throws NoSuchElementException when no property has that name.
        return model.getGloopProperties().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }
}
