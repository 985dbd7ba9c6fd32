package io.toro.gloop.object.property;

/**
 * A property holding binary data.
 */
public class GloopByteArray extends GloopObject {

    /**
     * Stored BSON binary values decode into this type, holding the raw bytes.
     */
    public GloopByteArray(String name, byte[] value) {
        super(name, value);
    }
}
