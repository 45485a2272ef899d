/*
 * Tests AssetMetadataTask against Robolectric's ShadowMediaMetadataRetriever, which answers with
 * the tags or exception registered for a DataSource. Each test opens an asset of FOLDER, registers
 * what the retriever should see for that descriptor, runs the task and collects what the listener
 * receives. The background step runs in place and delivery happens when the main looper is idled,
 * so read returns only after the result arrives.
 */
package com.evvezo.droid.lagu.india;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetMetadataTaskTest {
    /**
     * The asset folder these tests read; song1.wav and song2.wav must exist in it.
     */
    private static final String FOLDER = "Audio408632/playlist_848262_495624_408632";

    @Before
    public void runTasksInPlace() {
        // Background work runs on the calling thread during execute. onPostExecute is still posted
        // to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the asset as the screens do. */
    private static AssetFileDescriptor open(String uri) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + uri);
    }

    private static DataSource source(AssetFileDescriptor file) {
        // This key must equal the descriptor, offset and length the task hands the retriever.
        // Otherwise the shadow has nothing registered and the tags are not found.
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    private static List<TrackInfo> read(AssetFileDescriptor file) {
        final List<TrackInfo> delivered = new ArrayList<>();
        // delivered::add serves as the listener. The explicit array passes the descriptor as the
        // single varargs element.
        new AssetMetadataTask(delivered::add).execute(new AssetFileDescriptor[] { file });
        // Runs the posted onPostExecute, which adds the result to delivered.
        shadowOf(getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void deliversTheAssetsTags() throws Exception {
        AssetFileDescriptor file = open("song1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source(file), METADATA_KEY_TITLE, "Morning Raga");
        ShadowMediaMetadataRetriever.addMetadata(source(file), METADATA_KEY_ARTIST, "Asha");
        ShadowMediaMetadataRetriever.addMetadata(source(file), METADATA_KEY_ALBUM, "Ragas");
        ShadowMediaMetadataRetriever.addMetadata(source(file), METADATA_KEY_YEAR, "1999");
        List<TrackInfo> delivered = read(file);
        // Exactly one delivery: the listener is called once per task run.
        assertEquals(1, delivered.size());
        TrackInfo info = delivered.get(0);
        assertEquals("Morning Raga", info.title);
        assertEquals("Asha", info.artist);
        assertEquals("Ragas", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void deliversNullWhenTheTagsCannotBeRead() throws Exception {
        AssetFileDescriptor file = open("song2.wav");
        // setDataSource will throw this RuntimeException, which the task reports as null.
        ShadowMediaMetadataRetriever.addException(source(file), new IllegalArgumentException("not a media file"));
        List<TrackInfo> delivered = read(file);
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }
}
