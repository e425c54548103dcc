package com.zalbevo.cubisdk;

/**
 * Callbacks report playback, DRM, middleware and connection events; error callbacks pass a numeric
 * code, with details arrays where the source supplies them.
 */
public interface PlaybackEventListener {
    void onDrmError(int errorCode, String[] details);

    void onMiddlewareError(int errorCode, String[] details, String url);

    void onConnectionError(int errorCode);

    void onPlaybackError(int what, int extra);

    void onEpgCheckData();

    /***
     * Executed when playback is started
     */
    void onPlaybackStart(long position);

    /***
     * Executed when playback is completed
     */
    void onPlaybackCompleted(long position);

    /***
     * Executed when playback is paused
     */
    void onPlaybackPause(long position);

    void onShouldSwipe(long position);
}
