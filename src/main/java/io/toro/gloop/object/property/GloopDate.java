package io.toro.gloop.object.property;

import java.util.Date;

/**
 * A date and time property.
 */
public class GloopDate extends GloopObject {

    /**
     * Stored BSON date-times decode into this type as java.util.Date values.
     */
    public GloopDate(String name, Date value) {
        super(name, value);
    }
}
