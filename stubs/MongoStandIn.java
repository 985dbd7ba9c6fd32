/*
 * Stand-in for a MongoDB server, used by the example only: no MongoDB can be installed here. It
 * serves mongo-java-server's in-memory backend on 127.0.0.1 at the port given as the argument
 * until it is stopped. That server has no sessions.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
