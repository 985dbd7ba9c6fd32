package io.toro.gloop.object.property;

/**
 * A double precision number property.
 */
public class GloopDouble extends GloopObject {

    /**
     * Stored BSON doubles decode into this type, as the tests show.
     */
    public GloopDouble(String name, Double value) {
        super(name, value);
    }
}
