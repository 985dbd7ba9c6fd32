package io.toro.gloop.object.cursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.util.Iterator;

/**
 * Base of the cursors whose records are GloopModels. It holds the current record, which a writer
 * fills before each append, and registers the cursor with its context so that the context can close
 * it. Until a subclass reads records, it is write-only.
 */
public abstract class AbstractOutputCursor implements GloopCursor {

    private final GloopModel modelTemplate;
    private final GloopExecutionContext context;
    /**
     * The cursor starts with an empty record, so getValue is not null before anything is set.
     */
    private GloopModel currentValue = new GloopModel("record", true);
    private long size = 0;

    /**
     * @param modelTemplate the model that describes the records, or <code>null</code>
     * @param context the current Gloop execution context
     */
    protected AbstractOutputCursor(GloopModel modelTemplate, GloopExecutionContext context) {
        this.modelTemplate = modelTemplate;
        this.context = context;
        // Registering here lets the context close the cursor even if the caller never does. With a
        // null context the caller must close it.
        if (context != null) context.addCloseable(this);
    }

    public GloopModel getModelTemplate() {
        return modelTemplate;
    }

    public GloopExecutionContext getContext() {
        return context;
    }

    public GloopModel getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(GloopModel currentValue) {
        this.currentValue = currentValue;
    }

    public long getSize() {
        return size;
    }

    /**
     * Nothing in this class counts appends, so size stays 0 until setSize is called.
     */
    public void setSize(long size) {
        this.size = size;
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
     * Returns the current record
     * @return the record to fill, or the one last read
     */
    @Override
    public GloopModel getValue() {
        return currentValue;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public Iterator iterator() {
        // A for-each loop over an output cursor fails here straight away.
        throw new IllegalArgumentException("Cannot iterate over an output cursor");
    }
}
