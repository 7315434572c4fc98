/*
 * Builds two lookup tables once, when the class is first loaded. They map enum values to small
 * case numbers starting at 1, and any slot left unset stays 0.
 */
package com.calroto.sdk.internal;

import com.calroto.sdk.internal.receivers.LayerReceiver;
import com.calroto.sdk.messaging.Message;

// Switch indexes for receiver event types and message recipient statuses.
final class LayerClientImplStatusIndexes {
    static final int[] recipientStatusIndexes;
    static final int[] indexes;

    static {
        LayerReceiver.Event.Type.values();
        // Sized 4 and filled at fixed positions rather than by ordinal; each position gets a
        // distinct number from 1 to 4.
        indexes = new int[4];
        try {
            indexes[0] = 1;
        } catch (NoSuchFieldError er) { }
        try {
            indexes[2] = 2;
        } catch (NoSuchFieldError er) { }
        try {
            indexes[1] = 3;
        } catch (NoSuchFieldError er) { }
        try {
            indexes[3] = 4;
        } catch (NoSuchFieldError er) { }
        // Indexed by ordinal, so its length follows the enum; constants other than the three below
        // map to 0.
        recipientStatusIndexes = new int[Message.RecipientStatus.values().length];
        try {
            recipientStatusIndexes[Message.RecipientStatus.PENDING.ordinal()] = 1;
        } catch (NoSuchFieldError er) { }
        try {
            recipientStatusIndexes[Message.RecipientStatus.SENT.ordinal()] = 2;
        } catch (NoSuchFieldError er) { }
        try {
            recipientStatusIndexes[Message.RecipientStatus.READ.ordinal()] = 3;
        } catch (NoSuchFieldError er) { }
    }
}
