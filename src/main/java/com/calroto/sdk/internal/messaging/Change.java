package com.calroto.sdk.internal.messaging;

import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.messaging.LayerObject;

/**
 * One change to a Changeable: its insertion, deletion, or the update of one attribute.
 */
public class Change {
    public enum ChangeType {
        INSERT, UPDATE, DELETE
    }

    private final ChangeType mChangeType;
    private final Changeable mObject;
    private final String mAttributeName;
    private final Object mOldValue;
    private final Object mNewValue;

    public Change(ChangeType changeType, Changeable object, String attributeName, Object oldValue, Object newValue) {
        mChangeType = changeType;
        mObject = object;
        mAttributeName = attributeName;
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    public ChangeType getChangeType() {
        return mChangeType;
    }

    public Changeable getObject() {
        return mObject;
    }

    public String getAttributeName() {
        return mAttributeName;
    }

    public Object getOldValue() {
        return mOldValue;
    }

    public Object getNewValue() {
        return mNewValue;
    }

    /**
     * @return whether the two values differ; two nulls are equal
     */
    public static boolean isChanged(Object oldValue, Object newValue) {
        return oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }

    /**
     * @return the public form of this change, or null for an object that apps do not see
     */
    public LayerChange toLayerChange() {
        if (!(mObject instanceof LayerObject)) return null;
        return new LayerChange(LayerChange.Type.valueOf(mChangeType.name()), (LayerObject) mObject, mAttributeName, mOldValue, mNewValue);
    }
}
