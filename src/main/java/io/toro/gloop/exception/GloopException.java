package io.toro.gloop.exception;

import io.toro.gloop.engine.GloopExecutionContext;

/**
 * An error raised while a service runs.
 */
public class GloopException extends Exception {

    /**
     * @param context the execution context in which the error happened
     * @param message what went wrong
     */
    public GloopException(GloopExecutionContext context, String message) {
        // The context is accepted but not kept; the exception stores only the message.
        super(message);
    }
}
