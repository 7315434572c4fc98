package com.calroto.sdk.internal.messaging;

import android.net.Uri;

/**
 * Consumes a ChangeEvent on a background cache and copies (synchronizes) the items and attribute
 * changes into the foreground cache.
 *
 */
public class ChangeableCacheReconciler implements ChangeableCache.Listener {

    private ChangeableCache mBackgroundCache;
    private ChangeableCache mForegroundCache;

    public ChangeableCacheReconciler(ChangeableCache backgroundCache, ChangeableCache foregroundCache) {
        this.mBackgroundCache = backgroundCache;
        this.mForegroundCache = foregroundCache;
    }

    @Override
    public void onChangeEvent(ChangeEvent event) {
        ChangeableTransaction foregroundTransaction = mForegroundCache.newTransaction();

        // Start with the "id" changes because they'll affect everything else.
        for (Change change: event.getChanges()) {
            if (!change.getChangeType().equals(Change.ChangeType.UPDATE) || !change.getAttributeName().equals("id")) continue;
            Uri oldId = (Uri) change.getOldValue();
            Uri newId = (Uri) change.getNewValue();
            mBackgroundCache.copyKey(oldId, newId); // Keep the background cache keyed by the new id as well.
            if (mForegroundCache.isCached(oldId)) {
                mForegroundCache.copyKey(oldId, newId);
                Changeable foregroundChangeable = mForegroundCache.get(newId);
                foregroundTransaction.addChangeable(foregroundChangeable);
                foregroundChangeable.applyChange(change);
            } else {
                // ID changed, but we weren't tracking the old ID -- just take the new one.
                Changeable foregroundChangeable = mForegroundCache.get(newId);
                if (foregroundChangeable != null) {
                    foregroundTransaction.addChangeable(foregroundChangeable);
                    foregroundTransaction.forceChange(new Change(change.getChangeType(), foregroundChangeable, change.getAttributeName(), change.getOldValue(), change.getNewValue()));
                }
            }
        }
        // Now apply all the changes under their new ids.
        for (Change change: event.getChanges()) {
            if (change.getChangeType().equals(Change.ChangeType.UPDATE) && change.getAttributeName().equals("id")) continue;
            Changeable foregroundChangeable = mForegroundCache.get(change.getObject().getId());
            switch(change.getChangeType()) {
                case INSERT:
                    if (foregroundChangeable != null) {
                        foregroundTransaction.addChangeable(foregroundChangeable);
                        foregroundChangeable.applyChange(change);
                    }
                    break;
                case UPDATE:
                    if (foregroundChangeable != null) {
                        foregroundTransaction.addChangeable(foregroundChangeable);
                        foregroundChangeable.applyChange(change);
                    }
                    break;
                case DELETE:
                    if (foregroundChangeable != null) {
                        foregroundTransaction.addChangeable(foregroundChangeable);
                        foregroundChangeable.setDeletedAt(change.getObject().getDeletedAt());
                        foregroundChangeable.applyChange(change);
                    } else {
                        // If we don't have a cached object, we can't apply the change -- there are no
                        // attributes changes to check for.  So we forcibly add the change.
                        foregroundTransaction.forceChange(change);
                    }
                    break;
            }
        }
        foregroundTransaction.commit();
    }
}
