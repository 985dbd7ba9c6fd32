package io.toro.gloop.object.property;

/**
 * A 64-bit whole number property.
 */
public class GloopLong extends GloopObject {

    /**
     * Stored BSON int64 values and BSON timestamps decode into this type.
     */
    public GloopLong(String name, Long value) {
        super(name, value);
    }
}
