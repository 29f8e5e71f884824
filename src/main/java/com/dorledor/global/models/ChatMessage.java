package com.dorledor.global.models;

/**
 * A chat message with a unique message ID, the ID of its sender, a timestamp and the text.
 */
public class ChatMessage {
    /**
     * All fields are final, so a message never changes after construction; nothing here rejects
     * null values.
     */
    public final String id;
    public final String ownerId;
    public final long timestamp;
    public final String message;

    public ChatMessage(String id, String ownerId, long timestamp, String message) {
        this.id = id;
        this.ownerId = ownerId;
        this.timestamp = timestamp;
        this.message = message;
    }
}
