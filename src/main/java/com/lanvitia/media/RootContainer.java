/*
 * Builds the fixed top of the directory tree: a root with id "0" and parent "-1" that is neither
 * writable nor searchable. It holds library, video and playlist containers, which the typed
 * getters fetch back by position.
 */
package com.lanvitia.media;

import com.lanvitia.media.audio.LibraryContainer;
import com.lanvitia.media.image.PlaylistContainer;
import com.lanvitia.media.video.VideoContainer;

import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;

public final class RootContainer extends Container {

    protected final MediaServer server;

    public RootContainer(MediaServer server) {
        this.server = server;
        setId("0");
        setParentID("-1");
        setTitle("Root");
        setCreator("System");
        setClazz(MediaServer.clazz);
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);
        setChildCount(3);
        // The getters cast by index 0, 1 and 2, so this add order must match them;
        // setChildCount(3) above must also change if children are added.
        addContainer(new LibraryContainer(this));
        addContainer(new VideoContainer(this));
        addContainer(new PlaylistContainer(this));
    }

    public final MediaServer getServer() {
        return server;
    }

    public final LibraryContainer getLibraryContainer() {
        return (LibraryContainer) getContainers().get(0);
    }

    public final VideoContainer getVideoContainer() {
        return (VideoContainer) getContainers().get(1);
    }

    public final PlaylistContainer getPlaylistContainer() {
        return (PlaylistContainer) getContainers().get(2);
    }

}
