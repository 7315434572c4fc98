package com.calroto.sdk.internal.messaging;

import android.net.Uri;

import java.util.Date;
import java.util.Queue;

/**
 * An object whose changes are recorded, so that a transaction can turn them into change events.
 */
public interface Changeable {
    Uri getId();

    void setId(Uri id);

    void updateId(Uri id);

    Date getDeletedAt();

    void setDeletedAt(Date deletedAt);

    void updateDeletedAt(Date deletedAt);

    boolean isNew();

    void setPersisted();

    Queue<Change> getChanges();

    void clearChanges();

    void applyChange(Change change);
}
