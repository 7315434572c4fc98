/*
 * Builds and recognises conversation and message ids as URIs. Each template pairs a format string,
 * filled by format, with a regex that matches or pulls apart the same shape. Permanent ids embed a
 * stream UUID, plus a sequence number for messages, and new ids embed a random UUID.
 */
package com.calroto.sdk.internal.messaging;

import android.net.Uri;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifiers of conversations and messages: permanent ones from their stream and sequence, and
 * new ones for objects not yet synced.
 */
public class ChangeableUri {
    /**
     * Accepts any 36 characters of hex digits and hyphens and does not check where the hyphens
     * fall; a UUID's toString always fits it.
     */
    private static final String UUID_PATTERN = "([0-9a-fA-F-]{36})";

    public enum UriTemplate {
        PERM_CONVERSATION("layer:///conversations/%s", "layer:///conversations/" + UUID_PATTERN),
        PERM_MESSAGE("layer:///conversations/%s/messages/%d", "layer:///conversations/" + UUID_PATTERN + "/messages/(\\d+)"),
        NEW_CONVERSATION("layer:///conversations/new/%s", "layer:///conversations/new/" + UUID_PATTERN),
        NEW_MESSAGE("layer:///messages/new/%s", "layer:///messages/new/" + UUID_PATTERN);

        private final String mFormat;
        private final Pattern mPattern;

        UriTemplate(String format, String pattern) {
            mFormat = format;
            mPattern = Pattern.compile(pattern);
        }

        /**
         * The ids become the format arguments, so PERM_MESSAGE needs two, the stream UUID for %s
         * and the sequence for %d.
         */
        Uri format(Object... ids) {
            return Uri.parse(String.format(mFormat, ids));
        }

        public boolean matches(String uri) {
            return uri != null && mPattern.matcher(uri).matches();
        }

        /**
         * @return the ids the URI holds, in the template's order, or null if it does not match
         */
        public String[] extractIds(String uri) {
            Matcher matcher = uri == null ? null : mPattern.matcher(uri);
            if (matcher == null || !matcher.matches()) return null;
            // Groups follow the template's order, so a permanent message id ending in /messages/7
            // yields its stream UUID and then "7", and every other template yields one id.
            String[] ids = new String[matcher.groupCount()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = matcher.group(i + 1);
            }
            return ids;
        }
    }

    public static Uri permConversationUri(UUID streamId) {
        return UriTemplate.PERM_CONVERSATION.format(streamId);
    }

    public static Uri permMessageUri(UUID streamId, Integer seq) {
        return UriTemplate.PERM_MESSAGE.format(streamId, seq);
    }

    public static Uri newConversationUri() {
        return UriTemplate.NEW_CONVERSATION.format(UUID.randomUUID());
    }

    public static Uri newMessageUri() {
        return UriTemplate.NEW_MESSAGE.format(UUID.randomUUID());
    }

    public static boolean isMessageUri(Uri uri) {
        // matches needs the whole string to fit, so a conversation id never counts as a message
        // id. A null uri throws NullPointerException.
        return UriTemplate.PERM_MESSAGE.matches(uri.toString()) || UriTemplate.NEW_MESSAGE.matches(uri.toString());
    }
}
