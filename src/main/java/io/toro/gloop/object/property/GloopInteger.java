package io.toro.gloop.object.property;

/**
 * A 32-bit whole number property.
 */
public class GloopInteger extends GloopObject {

    /**
     * Stored BSON int32 values decode into this type, as the tests show.
     */
    public GloopInteger(String name, Integer value) {
        super(name, value);
    }
}
