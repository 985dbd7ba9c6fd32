package io.toro.gloop.object.property;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered set of properties. A model that is not an array is its own value; the value of
 * an array model is a collection of models, or a cursor that yields them.
 */
public class GloopModel extends GloopObject {

    /**
     * Not final, so that clone can give the copy a list of its own.
     */
    private List<GloopObject> properties = new ArrayList<>();
    private final boolean dynamic;

    /**
     * Create a dynamic model
     * @param name the name of the model
     */
    public GloopModel(String name) {
        this(name, true);
    }

    /**
     * Create a model
     * @param name the name of the model
     * @param dynamic <code>true</code> if its properties are added as the data arrives rather
     *                than declared beforehand
     */
    public GloopModel(String name, boolean dynamic) {
        // The value stays null for a model that is not an array, since getValue returns the model
        // itself. For an array model it is null until elements are set.
        super(name, null);
        this.dynamic = dynamic;
    }

    /**
     * Names are not checked, so a model can end up with two properties of the same name, and
     * lookups find the first one.
     */
    public void addChild(GloopObject property) {
        properties.add(property);
    }

    /**
     * The index must lie between 0 and the property count, or an IndexOutOfBoundsException is
     * thrown.
     */
    public void addChild(GloopObject property, int index) {
        properties.add(index, property);
    }

    /**
     * Sets one property, replacing the property of the same name if there is one
     * @param property the property to set
     */
    public void setGloopProperties(GloopObject property) {
        GloopObject existing = getProperty(property.getName());
        if (existing != null) {
            // The replacement keeps the old property's position, so the order of the properties is
            // kept.
            properties.set(properties.indexOf(existing), property);
        } else {
            properties.add(property);
        }
    }

    public List<GloopObject> getGloopProperties() {
        // This is the live list, so changes to it change the model.
        return properties;
    }

    public boolean hasProperty(String name) {
        return getProperty(name) != null;
    }

    /**
     * Returns the value of a property
     * @param name the name of the property
     * @return its value, or <code>null</code> if the model has no such property
     */
    public Object get(String name) {
        GloopObject property = getProperty(name);
        // A missing property and a property whose value is null both give null; use hasProperty to
        // tell them apart.
        return property != null ? property.getValue() : null;
    }

    /**
     * Sets the value of a property, adding the property if the model has none of that name
     * @param name the name of the property
     * @param value its new value
     */
    public void put(String name, Object value) {
        GloopObject property = getProperty(name);
        if (property != null) {
            property.setValue(value);
        } else {
            // A new property is always a GloopObjectObject, whatever the type of the value.
            addChild(new GloopObjectObject(name, value));
        }
    }

    private GloopObject getProperty(String name) {
        for (GloopObject property : properties) {
            // The match is on the exact, case-sensitive name.
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    @Override
    public Object getValue() {
        // A nested model that is not an array is its own value, so get on its parent returns the
        // model itself.
        return isArray() ? super.getValue() : this;
    }

    /**
     * Sets the elements of an array model. A model that is not an array takes the properties of
     * the given model instead, keeping its own name and the properties that the given one lacks.
     * @param value the elements, or a <code>GloopModel</code>
     */
    @Override
    public void setValue(Object value) {
        if (isArray()) {
            super.setValue(value);
        } else {
            // The value must be a GloopModel. Its property objects are shared with this model, not
            // copied.
            for (GloopObject property : ((GloopModel) value).getGloopProperties()) {
                setGloopProperties(property);
            }
        }
    }

    @Override
    public GloopModel clone() {
        // An array model whose value is a cursor shares that cursor with the copy, because only
        // Collection values are copied.
        GloopModel copy = (GloopModel) super.clone();
        copy.properties = new ArrayList<>();
        for (GloopObject property : properties) {
            copy.properties.add(property.clone());
        }
        return copy;
    }
}
