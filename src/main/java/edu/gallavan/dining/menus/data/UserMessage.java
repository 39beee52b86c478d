/*
 * Read state of one user message, keyed by message id, from JSON.
 */
package edu.gallavan.dining.menus.data;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

class UserMessage {
    @SerializedName("IsRead")
    boolean isRead;
    @SerializedName("MessageId")
    UUID messageId;
}
