/*
 * Keeps the three child containers of a RootContainer in step with the Android media store. Each
 * observer, on a change, reloads one container from the content resolver for one media URI: images
 * into the playlist container, audio into the library container and video into the video
 * container. registerObservers hooks up the external-storage observers and unregisterObservers
 * removes the same ones, so the two calls should be paired over the owner's lifetime. The notify
 * methods run the same reload directly on the calling thread, without waiting for a media-store
 * change.
 */
package com.lanvitia.media;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.logging.Logger;

public final class MediaStoreObserver {

    private static final Logger LOG = Logger.getLogger(MediaServer.class.getName());

    protected final Context context;
    private final RootContainer root;
    /**
     * Each Handler is created with no arguments during construction, so it binds to the
     * constructing thread's Looper; the object must be built on a thread that has one, and change
     * callbacks are then delivered on that thread.
     */
    protected final ContentObserver imagesInternalObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean flag) {
            getRoot().getPlaylistContainer().reload(getContext().getContentResolver(), MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        }
    };
    protected final ContentObserver imagesExternalObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean flag) {
            getRoot().getPlaylistContainer().reload(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
    };
    protected final ContentObserver audioInternalObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean flag) {
            getRoot().getLibraryContainer().reload(getContext().getContentResolver(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        }
    };
    protected final ContentObserver audioExternalObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean flag) {
            getRoot().getLibraryContainer().reload(getContext().getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
    };
    protected final ContentObserver videoInternalObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean flag) {
            getRoot().getVideoContainer().reload(getContext().getContentResolver(), MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        }
    };
    protected final ContentObserver videoExternalObserver = new ContentObserver(new Handler()) {

        @Override
        public final void onChange(boolean flag) {
            getRoot().getVideoContainer().reload(getContext().getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
    };

    public MediaStoreObserver(Context context, RootContainer root) {
        this.context = context;
        this.root = root;
    }

    public final Context getContext() {
        return context;
    }

    public final RootContainer getRoot() {
        return root;
    }

    public final void registerObservers() {
        LOG.fine("Registering content observers");
        // notifyForDescendants is false, so only changes reported on these exact URIs, not on item
        // URIs beneath them, trigger a reload.
        getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                imagesExternalObserver);
        getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false,
                audioExternalObserver);
        getContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,
                videoExternalObserver);
    }

    public final void unregisterObservers() {
        LOG.fine("Unregistering content observers");
        getContext().getContentResolver().unregisterContentObserver(imagesExternalObserver);
        getContext().getContentResolver().unregisterContentObserver(audioExternalObserver);
        getContext().getContentResolver().unregisterContentObserver(videoExternalObserver);
    }

    /**
     * 主动通知图片内容变化.
     */
    public final void notifyImages() {
        // Passes selfChange as false and reloads synchronously on the caller's thread, not on the
        // Handler's thread.
        imagesExternalObserver.onChange(false);
    }

    /**
     * 主动通知音频内容变化.
     */
    public final void notifyAudio() {
        audioExternalObserver.onChange(false);
    }

    /**
     * 主动通知视频内容变化.
     */
    public final void notifyVideo() {
        videoExternalObserver.onChange(false);
    }

}
