package com.calroto.sdk.internal.persistence;

import android.net.Uri;

import com.calroto.sdk.internal.data.model.Conversation;
import com.calroto.sdk.internal.data.model.Message;
import com.calroto.sdk.internal.data.model.MessageState;
import com.calroto.sdk.internal.session.PendingRequest;
import com.calroto.transport.client.SyncChange;
import com.calroto.transport.client.SyncEvent;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * SyncDao defines the data access operations used by the background sync.
 */
public interface SyncDao {
    /**
     * Returns the pending requests.
     *
     * @return pending requests
     */
    List<PendingRequest> getPendingRequests();

    /**
     * Adds the given request to the persistence layer.
     *
     * @param request request to add
     */
    void addPendingRequest(final PendingRequest request);

    /**
     * Returns the conversation representing the conversationRowId.
     *
     * @param conversationRowId `rowid` field to use for the query
     * @return conversation matching the rowID
     */
    Conversation getConversation(final Long conversationRowId);

    /**
     * Returns the message representing the messageRowId.
     *
     * @param messageRowId `rowid` field to use for the query
     * @return message matching the rowId
     */
    Message getMessage(final Long messageRowId);

    /**
     * Returns a list of messages.
     *
     * @param type          message type
     * @param identityRowId identity row id
     * @return messages
     */
    List<Message> getMessages(final Message.MessageType type, Long identityRowId);

    /**
     * Returns the SyncChange corresponding to the given SyncChangeRowId.
     *
     * @param syncChangeRowId sync change row id
     * @return SyncChange
     */
    SyncChange getChange(Long syncChangeRowId);

    /**
     * Returns the SyncEvent corresponding to given SyncEventRowId.
     *
     * @param syncEventRowId sync event row id
     * @return SyncEvent
     */
    SyncEvent getSyncEvent(Long syncEventRowId);

    /**
     * Returns the number of times this SyncEvent has been retried.
     *
     * @param syncEventRowId sync event row id
     * @return retry count
     */
    Integer getRetryCount(Long syncEventRowId);

    /**
     * Updates the eventId associated with the given syncEvent.
     *
     * @param syncEvent sync event to update
     * @param eventId   new event id
     */
    void updateEventId(SyncEvent syncEvent, String eventId);

    /**
     * Store the cursor associated with a conversation or identity.
     *
     * @param id     row id
     * @param cursor cursor to store
     */
    void setCursor(Long id, Long cursor);

    /**
     * Returns all SyncEvents in the database.
     *
     * @return SyncEvents
     */
    List<SyncEvent> getSyncEvents();

    /**
     * Deletes the given eventRowId from the database.
     *
     * @param eventRowId event row id
     */
    void deleteSyncEvent(Long eventRowId);

    /**
     * Returns pending SyncEvents.
     *
     * @return SyncEvents
     */
    List<SyncEvent> getPendingSyncEvents();

    /**
     * Deletes the given SyncEvents from the database.
     *
     * @param syncEventRowIds SyncEvents to delete
     */
    void deleteSyncEvents(Iterable<SyncEvent> syncEventRowIds);

    /**
     * Returns SyncChanges.
     *
     * @return SyncChanges
     */
    List<SyncChange> getChanges();

    /**
     * Deletes the given syncChangeRow from the database.
     *
     * @param syncChangeRow sync change row id
     */
    void removeChange(Long syncChangeRow);

    /**
     * Sets the number of times a given syncEvent has been retried.
     *
     * @param syncEventRow sync event row id
     * @param retryCount   retry count
     */
    void setRetryCount(Long syncEventRow, Integer retryCount);

    /**
     * Returns the message state for a given messageRowId.
     *
     * @param messageRowId message row id
     * @return message state
     */
    MessageState getMessageState(Long messageRowId);

    /**
     * Returns failed SyncEvents.
     *
     * @return SyncEvents
     */
    List<SyncEvent> getFailedSyncEvents();

    /**
     * Deletes the request matching the given nonce.
     *
     * @param nonce request nonce
     */
    void deleteRequestByNonce(UUID nonce);


    /**
     * Returns all the change indexes available for a given nonce.
     *
     * @param nonce request nonce
     * @return change indexes.
     */
    Set<Integer> getPartIndexesByNonce(UUID nonce);

    /**
     * Saves the given changes.
     *
     * @param changes changes to save
     */
    void updateChanges(List<SyncChange> changes);

    /**
     * Returns the change for the given nonce and index.
     *
     * @param nonce request nonce
     * @param index change index
     * @return change for nonce
     */
    SyncChange getChangeByNonceAndIndex(UUID nonce, Integer index);

    /**
     * Convenience method for getting conversation URIs.
     *
     * @param conversationRowId conversation row id
     * @return conversation URI
     */
    Uri getConversationUri(Long conversationRowId);

    /**
     * Convenience method for getting message URIs.
     *
     * @param messageRowId message row id
     * @return message URI
     */
    Uri getMessageUri(Long messageRowId);

    /**
     * Convenience method for getting identity URIs.
     *
     * @param identityRowId identity row id
     * @return identity URI
     */
    Uri getIdentityUri(Long identityRowId);

    /**
     * Convenience method for getting blob URIs.
     *
     * @param contentRowId content row id
     * @return blob URI
     */
    Uri getBlobUri(Long contentRowId);

    /**
     * Returns unsynced SyncEvents.
     *
     * @return SyncEvents
     */
    List<SyncEvent> getUnsyncedEvents();

    /**
     * Inserts a new SyncEvent row into the database.
     *
     * @param event event to insert
     * @param data  event data
     * @return row
     */
    Long insertSyncEvent(SyncEvent event, String data);

    /**
     * Returns all SyncChanges.
     *
     * @return SyncChanges
     */
    List<SyncChange> getAllChanges();

    /**
     * Deletes the blob associated with the contentRowId.
     *
     * @param contentRowId content row id
     */
    void deleteBlob(Long contentRowId);

    /**
     * Returns the SyncEvent by Nonce.
     *
     * @param nonce event nonce
     * @return SyncEvent
     */
    SyncEvent getSyncEventByNonce(final UUID nonce);

    /**
     * Deletes the conversation matching conversationRowId.
     *
     * @param conversationRowId conversation row id
     */
    void deleteConversation(Long conversationRowId);

    /**
     * Saves a new SyncChange.
     *
     * @param change change to save
     */
    void addChange(SyncChange change);

    /**
     * Returns the part URIs for the given content row.
     *
     * @param contentRowId content row id
     * @return URIs
     */
    List<Uri> getPartUris(Long contentRowId);
}
