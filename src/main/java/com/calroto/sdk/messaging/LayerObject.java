package com.calroto.sdk.messaging;

/**
 * LayerObject is a placeholder for content; in practice, Layer content consists of Conversations,
 * Messages, and MessageParts.
 */
public interface LayerObject {

    /**
     * Type of the LayerObject
     */
    public static enum Type {
        /**
         * {@link Conversation}
         */
        CONVERSATION,
        /**
         * {@link Message}
         */
        MESSAGE,
        /**
         * {@link MessagePart}
         */
        MESSAGE_PART;

        /**
         * A null object fails every instanceof check and then throws NullPointerException on
         * getClass(), not IllegalArgumentException.
         */
        public static Type fromObject(LayerObject object) {
            if (object instanceof Conversation) return CONVERSATION;
            if (object instanceof Message) return MESSAGE;
            if (object instanceof MessagePart) return MESSAGE_PART;
            throw new IllegalArgumentException("Invalid object type: " + object.getClass());
        }
    }
}
