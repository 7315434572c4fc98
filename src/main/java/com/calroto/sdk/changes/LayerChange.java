package com.calroto.sdk.changes;

import com.calroto.sdk.messaging.LayerObject;

/**
 * {@code LayerChange} is a utility class that captures changes to Layer objects (Messages/Conversations)
 *
 * Currently supported change types are INSERT, UPDATE, and DELETE.
 * INSERT: An Object was inserted into Layer.
 * DELETE: An Object was removed from Layer.
 * UPDATE: An attribute in an object in Layer was updated.
 */
public class LayerChange {
    public enum Type {
        INSERT, UPDATE, DELETE;
    }

    private final LayerObject.Type objectType;
    private final Type changeType;
    private final LayerObject object;
    private final String attributeName;
    private final Object oldValue;
    private final Object newValue;

    /**
     * Construct a {@code LayerChange}.
     *
     * @param changeType    {@code LayerChange.Type} specifying type of this change
     * @param object        Object that this change affects
     * @param attributeName Name of Object attribute that this change affects
     * @param oldValue      Old value of the Object being changed
     * @param newValue      New value of the Object being changed
     */
    public LayerChange(Type changeType, LayerObject object, String attributeName, Object oldValue, Object newValue) {
        this.objectType = LayerObject.Type.fromObject(object);
        this.changeType = changeType;
        this.object = object;
        this.attributeName = attributeName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    // Get Information

    /**
     * Get the object type that has changed
     *
     * @return The {@code LayerObject.Type} of the object that has changed
     */
    public LayerObject.Type getObjectType() {
        return objectType;
    }

    /**
     * Get the change type
     *
     * @return The {@code LayerChange.Type} of change to the object
     */
    public Type getChangeType() {
        return changeType;
    }

    /**
     * Get the object that changed
     *
     * @return the {@code LayerObject} that changed
     */
    public LayerObject getObject() {
        return object;
    }

    /**
     * Get the attribute name that changed
     *
     * @return the String name of the attribute that changed
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Get the old value of the attribute that changed
     *
     * @return the {@code Object} that represents the old value
     */
    public Object getOldValue() {
        return oldValue;
    }

    /**
     * Get the new value of the attribute that changed
     *
     * @return the {@code Object} that represents the new value
     */
    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return new StringBuilder("Change: ")
                .append(getObjectType())
                .append(", ")
                .append(getChangeType())
                .append(", ")
                .append(getAttributeName())
                .append(", ")
                .append(getOldValue())
                .append(", ")
                .append(getNewValue())
                .toString();
    }
}
