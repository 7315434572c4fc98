/*
 * Lists four recipient states in declared order: pending, sent, delivered, read.
 */
package com.calroto.sdk.messaging.models;

public enum RecipientStatus {
    PENDING,
    SENT,
    DELIVERED,
    READ
}
