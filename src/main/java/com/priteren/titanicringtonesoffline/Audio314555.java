/*
 * Fills the section hooks of Audio314554 with the values of section Audio314555. Each override
 * either returns a fixed resource id or string, or delegates to a static method of
 * Audio314555_PlaylistManager. The last four build listener objects that tie lookup results to
 * this activity.
 */
package com.priteren.titanicringtonesoffline;

import android.content.Intent;

/**
 * Section Audio314555: the screen of section Audio314554 with its own title, tracks, row layout,
 * playlist and cache files, playlist manager and track-info helpers.
 */
public class Audio314555 extends Audio314554 {

    @Override
    int titleRes() {
        return R.string.Audio314555_activity_title;
    }

    @Override
    int filesRes() {
        return R.array.Audio314555_track_files;
    }

    @Override
    int titlesRes() {
        return R.array.Audio314555_track_titles;
    }

    @Override
    int descriptionsRes() {
        return R.array.Audio314555_track_descriptions;
    }

    @Override
    int trackTypesRes() {
        return R.array.Audio314555_track_types;
    }

    @Override
    int rowLayoutRes() {
        return R.layout.audio_list_row_audio314555;
    }

    @Override
    String sectionName() {
        return "Audio314555";
    }

    @Override
    String playlistKey() {
        // The key starts with the section name and a slash, followed by a fixed file part.
        return "Audio314555/playlist_794984_417767_314555";
    }

    @Override
    Class<?> managerClass() {
        return Audio314555_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        // Taken from the manager, so the prefix is defined in one place.
        return Audio314555_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        // The load intent is built with this activity as its context.
        return Audio314555_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio314555_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // The hook names differ from the manager's: this one returns the manager's isLoading, and
        // isManagerSavingOrExpanding further down returns its isSaving.
        return Audio314555_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio314555_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio314555_PlaylistManager.isSaving(this);
    }

    @Override
    Playlist managerPlaylist() {
        // The loaded playlist is read and written only through the manager's static methods, not
        // kept in this activity.
        return Audio314555_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio314555_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    DownloadCallback.ResultListener streamInfoListener(AudioItem item) {
        // Each of these hooks creates a new listener bound to this activity and to the given item.
        return new Audio314555ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Audio314555TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio314555TrackInfoRunnable(this, item);
    }

    @Override
    Runnable missingTrackReport() {
        // The error report is bound only to the activity, as it takes no item.
        return new Audio314555ErrorRunnable(this);
    }
}
