package io.toro.gloop.object.property;

/**
 * A property holding a value of any type, or none.
 */
public class GloopObjectObject extends GloopObject {

    /**
     * This type also holds nulls, arrays of plain values and BSON types the codec does not map.
     */
    public GloopObjectObject(String name) {
        super(name, null);
    }

    public GloopObjectObject(String name, Object value) {
        super(name, value);
    }
}
