package io.toro.gloop.object.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of every Gloop property: a named value, which is a collection of elements when the property
 * is an array.
 */
public class GloopObject implements Cloneable {

    private String name;
    private Object value;
    /**
     * The flag is false by default and is separate from the value; leftShift does not set it.
     */
    private boolean array;

    public GloopObject(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name the property is written under. Nothing sets another, so it is the name.
     * @return the alias of the property
     */
    public String getAlias() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    /**
     * Appends one element to the value of an array property, starting a list if it has none yet.
     * @param element the element to append
     */
    public void leftShift(Object element) {
        // A non-null value that is not a Collection makes leftShift throw a ClassCastException,
        // and so does an unmodifiable list.
        if (getValue() == null) setValue(new ArrayList<>());
        ((Collection<Object>) getValue()).add(element);
    }

    /**
     * Returns a deep copy of this property: the elements of an array value are copied too.
     * @return the copy
     */
    @Override
    public GloopObject clone() {
        try {
            GloopObject copy = (GloopObject) super.clone();
            // Only Collection values are copied; other values, byte arrays among them, are shared
            // with the copy.
            if (value instanceof Collection) {
                List<Object> elements = new ArrayList<>();
                for (Object element : (Collection<?>) value) {
                    elements.add(element instanceof GloopObject ? ((GloopObject) element).clone() : element);
                }
                // The copy's array value is always an ArrayList, whatever type of collection the
                // original held.
                copy.value = elements;
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
