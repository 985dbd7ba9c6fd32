/*
 * Wraps a BigDecimal as a named Gloop property with no behaviour of its own.
 */
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/**
 * A decimal number property.
 */
public class GloopBigDecimal extends GloopObject {

    public GloopBigDecimal(String name, BigDecimal value) {
        super(name, value);
    }
}
