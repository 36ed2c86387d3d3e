/*
 * Drives Mp3EditorActivity through Robolectric and checks the result against the tags that
 * jaudiotagger reads back from the file. MediaSupport builds each mp3, with or without tags and
 * cover, and open() starts the editor on it with the path in the "play_path" extra. setUp runs the
 * editor's background tasks in line and registers the test on the default EventBus, so onSaved
 * keeps the last TagSavedEvent. The tests cover editing text and cover art, adding a tag to an
 * untagged file, AlbumArtDecoder's subsampling, and the warning shown for a file that cannot be
 * read.
 */
package com.fennovo.studio.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.TestHost;

import io.github.tortetor.music.event.TagSavedEvent;
import io.github.tortetor.music.id3tag.AlbumArtDecoder;
import io.github.tortetor.music.id3tag.Mp3EditorActivity;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Mp3EditorActivity reads and writes an audio file's tags with jaudiotagger. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a save posts a TagSavedEvent to the default bus.
     */
    private TagSavedEvent saved;

    @Before
    public void setUp() {
        TestHost.freshProcess();
        // The editor's read and save tasks run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must be matched by the unregister in tearDown; otherwise the default bus keeps this
        // instance and would still deliver events to it during later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSaved(TagSavedEvent event) {
        saved = event;
    }

    @Test
    public void editsTextAndCoverOfATaggedMp3() throws Exception {
        // The red picture becomes the mp3's existing artwork, so the save below has to replace it
        // rather than add to it.
        File oldCover = MediaSupport.png(tmp.newFile("old.png"), "red");
        File mp3 = MediaSupport.mp3(tmp.newFile("song.mp3"), "Old Artist", "Old Album", "Old Title", oldCover);
        // The new cover is placed under external storage in Pictures, where the picker in
        // pickCover looks for it by the name "blue.png".
        File newCover = MediaSupport.png(new File(Environment.getExternalStorageDirectory(), "Pictures/blue.png"), "blue");

        Mp3EditorActivity editor = open(mp3);
        assertEquals(mp3.getAbsolutePath(), text(editor, R.id.mp3_filename));
        assertEquals("Old Artist", text(editor, R.id.et_artist));
        assertEquals("Old Album", text(editor, R.id.et_album));
        assertEquals("Old Title", text(editor, R.id.et_song_title));
        // The progress view is hidden again once the tags have been read.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.loading_progress).getVisibility());

        // Saving with nothing changed writes nothing.
        long modified = mp3.lastModified();
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No toast and an unchanged modification time together show that the save did not write
        // the file.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(modified, mp3.lastModified());

        // A change of letter case alone is an edit too.
        ((EditText) editor.findViewById(R.id.et_artist)).setText("OLD ARTIST");
        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value is read back from the file rather than from the form, so it proves the
        // case-only change was written.
        assertEquals("OLD ARTIST", AudioFileIO.read(mp3).getTag().getFirst(FieldKey.ARTIST));

        ((EditText) editor.findViewById(R.id.et_artist)).setText("New Artist");
        ((EditText) editor.findViewById(R.id.et_album)).setText("New Album");
        ((EditText) editor.findViewById(R.id.et_song_title)).setText("New Title");
        // Cover selection finishes before the save, so one save writes the text fields and the
        // cover together.
        pickCover(editor, "blue.png");

        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.dlg_editok_content), ShadowToast.getTextOfLatestToast());
        // The flag is 1 here, for a file that already had a tag; untaggedMp3GetsATag expects 2 for
        // a file that had none.
        assertEquals(1, saved.getFlag());

        Tag tag = AudioFileIO.read(mp3).getTag();
        assertEquals("New Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("New Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("New Title", tag.getFirst(FieldKey.TITLE));
        // Exactly one artwork remains, and its bytes equal the new file, so the red cover was
        // replaced and not kept beside it.
        assertEquals(1, tag.getArtworkList().size());
        assertArrayEquals(Files.readAllBytes(newCover.toPath()), tag.getFirstArtwork().getBinaryData());
    }

    @Test
    public void untaggedMp3GetsATag() throws Exception {
        // All four nulls give an mp3 with no tag and no cover.
        File mp3 = MediaSupport.mp3(tmp.newFile("plain.mp3"), null, null, null, null);
        Mp3EditorActivity editor = open(mp3);
        ((EditText) editor.findViewById(R.id.et_artist)).setText("Artist");
        ((EditText) editor.findViewById(R.id.et_album)).setText("Album");
        ((EditText) editor.findViewById(R.id.et_song_title)).setText("Title");

        editor.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.dlg_editok_content), ShadowToast.getTextOfLatestToast());
        assertEquals(2, saved.getFlag());
        Tag tag = AudioFileIO.read(mp3).getTag();
        assertEquals("Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Title", tag.getFirst(FieldKey.TITLE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the pictures as a device does
    public void albumArtIsDecodedNearTheRequestedSize() throws Exception {
        // A single 3000x3000 red frame written as a PNG.
        byte[] png = Files.readAllBytes(MediaSupport.ffmpeg(tmp.newFile("big.png"),
                "-f", "lavfi", "-i", "color=c=red:s=3000x3000", "-frames:v", "1").toPath());
        // 3000 / 375 = 8, so the decoder subsampled by eight and the result ends up below the 500
        // pixels that were asked for.
        assertEquals(375, AlbumArtDecoder.decodeSampledBitmap(png, 500, 500).getWidth());

        // The same picture behind four leading and three trailing bytes.
        byte[] wrapped = new byte[png.length + 7];
        // Copying at offset 4 leaves four zero bytes before the picture and 7 - 4 = 3 after it, so
        // the decoder has to find the image inside the array.
        System.arraycopy(png, 0, wrapped, 4, png.length);
        assertEquals(375, AlbumArtDecoder.decodeSampledBitmap(wrapped, 500, 500).getWidth());
    }

    @Test
    public void unreadableFileShowsTheWarning() throws Exception {
        File junk = tmp.newFile("junk.mp3");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // 4096 zero bytes carry no audio frames and no tag. The editor reports the
            // unknown-error warning instead of filling the form.
            out.write(new byte[4096]);
        }
        Mp3EditorActivity editor = open(junk);
        assertEquals(app.getString(R.string.dlg_editwarning_unknown_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.loading_progress).getVisibility());
    }

    /**
     * Opens the editor the same way PlaybackTest's edit intent does. Idling afterwards delivers
     * the read task's posted results before any field is checked.
     */
    private Mp3EditorActivity open(File file) {
        Intent intent = new Intent(app, Mp3EditorActivity.class).putExtra("play_path", file.getAbsolutePath());
        Mp3EditorActivity editor = Robolectric.buildActivity(Mp3EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Taps the cover, ticks the image in the picker, confirms, and hands the result back. */
    private void pickCover(Mp3EditorActivity editor, String name) {
        editor.findViewById(R.id.image_view_album).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), request.intent.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, request.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.mis_list);
        // Stays -1 if no adapter item equals the name; when several match, the last one wins.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is compared with equals against the plain file name.
            if (name.equals(list.getAdapter().getItem(i))) row = i;
        }
        shadowOf(list).performItemClick(row);
        picker.findViewById(R.id.mis_done).performClick();

        // Hands the picker's result code and intent to the editor as the answer to the original
        // request, then idles so the editor can show the new cover.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // Works only for views that are TextViews, EditText included.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
