/*
 * Wraps a Boolean as a named Gloop property, adding nothing to GloopObject.
 */
package io.toro.gloop.object.property;

/**
 * A boolean property.
 */
public class GloopBoolean extends GloopObject {

    public GloopBoolean(String name, Boolean value) {
        super(name, value);
    }
}
