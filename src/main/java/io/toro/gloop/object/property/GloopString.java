package io.toro.gloop.object.property;

/**
 * A text property. It holds its value as given, which may also be a number such as a BSON timestamp.
 */
public class GloopString extends GloopObject {

    /**
     * BSON ObjectIds, symbols and JavaScript code decode into this as text.
     */
    public GloopString(String name, Object value) {
        super(name, value);
    }
}
