package io.toro.gloop.engine;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * The state of one run of a service: the resources it has opened, which closing the context
 * closes, and the warnings it has already given.
 */
public class GloopExecutionContext implements Closeable {

    /**
     * Resources are kept in registration order, and duplicates are kept too, so a resource added
     * twice is closed twice.
     */
    private final List<Closeable> closeables = new ArrayList<>();
    private final Set<String> warnings = new HashSet<>();

    /**
     * Registers a resource for the context to close when it is closed
     * @param closeable the resource
     */
    public synchronized void addCloseable(Closeable closeable) {
        closeables.add(closeable);
    }

    /**
     * Logs a warning the first time its key is given in this context
     * @param marker the slf4j marker of the warning, or <code>null</code>
     * @param logger the logger to write to
     * @param key the key of the warning
     * @param message the warning
     */
    public synchronized void warnOnce(Marker marker, Logger logger, String key, String message) {
        // Set.add returns false for a key already seen, so each key logs only once per context.
        if (warnings.add(key)) logger.warn(marker, message);
    }

    /**
     * Closes every resource registered with the context
     */
    @Override
    public synchronized void close() throws IOException {
        for (Closeable closeable : closeables) {
            closeable.close();
        }
        // Clearing the list means a second close does not close the same resources again.
        closeables.clear();
    }
}
