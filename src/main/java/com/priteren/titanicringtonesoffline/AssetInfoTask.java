/*
 * Gives TrackInfoTask its asset source. setSource points the MediaMetadataRetriever at the asset's
 * byte range inside its file, then closes the descriptor.
 */
package com.priteren.titanicringtonesoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track from its open descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(FetchTask.Callback listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        // try-with-resources closes the descriptor even when setDataSource throws, so the task
        // owns fd once it is passed here.
        try (AssetFileDescriptor descriptor = fd) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        }
    }
}
