/*
 * Stand-in for the outside library's content metadata type, the type of
 * com.lanvitia.media.MediaItem.getMetadata(); the app calls none of its members.
 */
package org.content.meta;

public class ContentMetadata {
}
