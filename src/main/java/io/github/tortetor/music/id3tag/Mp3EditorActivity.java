/*
 * Lets the user edit the artist, album, title and cover art stored in an audio file's tag.
 * onCreate takes the path from the intent, builds the views and starts ReadTagTask, which reads
 * the file with jaudiotagger on a worker thread, fills tagInfo and coverBytes, and then shows them
 * and wires the save button on the UI thread. A picked cover comes back through onActivityResult,
 * is posted to CoverHandler and stored in newCoverPath. saveTag compares the edit fields with
 * tagInfo and starts SaveTagTask, which writes through writeTagToFile and posts a TagSavedEvent on
 * success. The save button is only wired after a read reports success, so audioFile is set before
 * any write.
 */
package io.github.tortetor.music.id3tag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.core.DebugLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.github.tortetor.music.R;
import io.github.tortetor.music.event.TagSavedEvent;
import io.github.tortetor.music.ui.base.BaseActivity;
import io.github.tortetor.music.widgets.IconEditTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.greenrobot.eventbus.EventBus;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

@SuppressLint("NewApi")
public class Mp3EditorActivity extends BaseActivity {

    /**
     * Assigned from each new instance's resources in onCreate.
     */
    private static Resources appResources;
    /**
     * Identifies the image selector request, and onActivityResult only acts on results carrying
     * this code.
     */
    private final int requestCode = 101;
    private String filePath;
    /**
     * Set by ReadTagTask on its worker thread; writeTagToFile edits this same object's tag and
     * writes it back, and it is passed on in TagSavedEvent.
     */
    private AudioFile audioFile = null;
    private Context context;
    private Tag tag = null;
    /**
     * Values last read from or written to the file; saveTag compares the edits against it.
     */
    private TagInfo tagInfo;
    private IconEditTextView artistEditText;
    private IconEditTextView albumEditText;
    private IconEditTextView titleEditText;
    private ImageView coverView;
    /**
     * Both ids start at -1 and are only carried through the instance state bundle.
     */
    private int albumId = -1;
    private int audioId = -1;
    private LinearLayout loadingProgress;
    private ProgressDialog progressDialog;
    /**
     * Set only when onReadResult gets 3; after that saveTag shows a toast instead of writing.
     */
    private boolean sdCardError = false;
    /**
     * Raw artwork bytes from the tag, shown by showTagInfo; ReadTagTask clears them before each
     * read so no earlier picture is shown.
     */
    private byte[] coverBytes = null;
    /**
     * Path of the picture picked for the new cover; null means the file's artwork is left as it
     * is.
     */
    private String newCoverPath = null;
    /**
     * Created during field initialisation on the UI thread, so its messages are handled on the
     * main looper.
     */
    private CoverHandler coverHandler = new CoverHandler(this);

    /**
     * Runs on the UI thread after loadTagFields has filled tagInfo and coverBytes; copies the
     * three text values into the edit fields and loads the artwork bytes into coverView.
     */
    private void showTagInfo() {
        if (tagInfo != null) {
            artistEditText.setText(tagInfo.getArtist());
            albumEditText.setText(tagInfo.getAlbum());
            titleEditText.setText(tagInfo.getTitle());
        } else {
            DebugLog.warn("mTagInfo == null");
        }
        if (coverBytes != null) {
            Glide.with(this)
                    .load(coverBytes)
                    .asBitmap()
                    .placeholder(R.drawable.ic_default_album)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(coverView) {
                        // Overridden so the loaded bitmap is drawn as a circle instead of being
                        // set as is.
                        @Override
                        protected void setResource(Bitmap bitmap) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            circularBitmapDrawable.setCircular(true);
                            coverView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else {
            DebugLog.warn("this.bmCover == null");
        }
    }

    /**
     * Only called after a successful read, so saveTag never runs before audioFile and tagInfo
     * exist.
     */
    private void setupSaveButton() {
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTag();
            }
        });
    }

    private void initViews() {
        coverView = (ImageView) findViewById(R.id.image_view_album);
        // Giving the cover view focus means no edit field holds the initial focus, which together
        // with the hidden soft input keeps the keyboard closed on open.
        coverView.setFocusable(true);
        coverView.setFocusableInTouchMode(true);
        coverView.requestFocus();
        coverView.requestFocusFromTouch();
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before the selector opens, so a cancelled pick leaves no new cover to
                // save.
                newCoverPath = null;
                // Opens the selector for one picture with the camera offered; the result comes
                // back to onActivityResult under requestCode.
                MultiImageSelector.create(Mp3EditorActivity.this)
                        .showCamera(true)
                        .count(1)
                        .single()
                        .multi().start(Mp3EditorActivity.this, requestCode);
            }
        });
        ((TextView) findViewById(R.id.mp3_filename)).setText(filePath.subSequence(0, filePath.length()));
        artistEditText = (IconEditTextView) findViewById(R.id.et_artist);
        albumEditText = (IconEditTextView) findViewById(R.id.et_album);
        titleEditText = (IconEditTextView) findViewById(R.id.et_song_title);
        loadingProgress = (LinearLayout) findViewById(R.id.loading_progress);
        // The iv_cover view gets the same circular drawing as the album cover view.
        final ImageView cover = (ImageView) findViewById(R.id.iv_cover);
        Glide.with(this)
                .load("")
                .asBitmap()
                .placeholder(R.drawable.ic_cover)
                .centerCrop()
                .into(new BitmapImageViewTarget(cover) {
                    @Override
                    protected void setResource(Bitmap bitmap) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                        circularBitmapDrawable.setCircular(true);
                        cover.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or foreign result is ignored, leaving newCoverPath as it was.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // Only the first path is used, matching the selector's count of one.
            List<String> images = data.getStringArrayListExtra("select_result");
            if (images != null && images.size() > 0) {
                // Message 291 is the only code CoverHandler handles; its obj carries the picked
                // path.
                Message message = coverHandler.obtainMessage(291);
                message.obj = images.get(0);
                message.sendToTarget();
            }
        }
    }

    /**
     * Runs on ReadTagTask's worker thread. Each field is read in its own try, so a failing field
     * keeps its default ("" for text, "0" for the track numbers) and does not stop the others from
     * being read.
     */
    private void loadTagFields() {
        DebugLog.info("loadTagInfo");
        if ((tag == null) && (tag instanceof ID3v1Tag)) {
        }
        String artist = "";
        String album = "";
        String title = "";
        String albumArtist = "";
        String genre = "";
        String year = "";
        String comment = "";
        String track = "0";
        String trackTotal = "0";
        try {
            if (tag.getFirst(FieldKey.ARTIST) == null) {
            }
            artist = tag.getFirst(FieldKey.ARTIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (tag.getFirst(FieldKey.ALBUM) == null) {
            }
            album = tag.getFirst(FieldKey.ALBUM);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A null title becomes "" so the comparison in saveTag works against the edit field's
            // text.
            title = tag.getFirst(FieldKey.TITLE) == null ? "" : tag.getFirst(FieldKey.TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            genre = tag.getFirst(FieldKey.GENRE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            year = tag.getFirst(FieldKey.YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            comment = tag.getFirst(FieldKey.COMMENT);
            track = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            track = tag.getFirst(FieldKey.TRACK);
            // A missing track number is stored as "0".
            if (track == null) {
                track = "0";
                trackTotal = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            trackTotal = tag.getFirst(FieldKey.TRACK_TOTAL);
            // A missing track total is stored as "0".
            if (trackTotal == null) {
                trackTotal = "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // tagInfo is built after this try, so if reading the artwork throws, the text values read
        // above are still kept.
        try {
            final Artwork artwork = tag.getFirstArtwork();
            if (artwork != null) {
                Log.d("TAG", "artwork loaded from file");
                coverBytes = artwork.getBinaryData();
            }
        } catch (Exception e) {
            Log.d("TAG", "failed to load artwork");
        }
        // Only the artist, album and title of this object are later compared or updated.
        tagInfo = new TagInfo(
                artist,
                album,
                title,
                albumArtist,
                genre,
                year,
                comment,
                track,
                trackTotal);
    }

    /**
     * Runs on the UI thread when the save button is clicked. Nothing is written when all three
     * texts equal the stored ones and no cover was picked; for example, artist "A" left as "A",
     * with album and title unchanged and no new picture, just logs "no update".
     */
    private void saveTag() {
        if (sdCardError) {
            Toast.makeText(this, R.string.dlg_editwarning_sdcard_error, Toast.LENGTH_SHORT).show();
        } else {
            String artist = String.valueOf(artistEditText.getInputText());
            String album = String.valueOf(albumEditText.getInputText());
            String title = String.valueOf(titleEditText.getInputText());
            if (tagInfo != null) {
                // The comparison heeds case. Changing only letter case, e.g. "abba" to "ABBA",
                // counts as an update and is written.
                if (artist.equals(tagInfo.getArtist())
                        && album.equals(tagInfo.getAlbum())
                        && title.equals(tagInfo.getTitle())
                        && TextUtils.isEmpty(newCoverPath)
                        ) {
                    DebugLog.warn("no update");
                } else {
                    new SaveTagTask().execute(new String[]{artist, album, title});
                }
            } else {
                // Without stored values, a write starts only if at least one field or a new cover
                // is non-empty.
                if (TextUtils.isEmpty(artist)
                        && TextUtils.isEmpty(album)
                        && TextUtils.isEmpty(title)
                        && TextUtils.isEmpty(newCoverPath)
                        ) {
                    DebugLog.info("no content");
                } else {
                    new SaveTagTask().execute(new String[]{artist, album, title});
                }
            }
        }
    }

    /**
     * The layout must be set before initViews looks up its views, and initViews must run before
     * ReadTagTask, whose result handling uses loadingProgress and the edit fields.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mp3_editor);
        setupTitle(this, R.string.edit);
        context = this;
        appResources = context.getResources();
        // Extras are read under "filename", "albumid" and "audioId".
        if (this.filePath == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                this.filePath = bundle.getString("filename");
                this.albumId = bundle.getInt("albumid");
                this.audioId = bundle.getInt("audioId");
            }
        }
        // The "play_path" extra gives the path that initViews displays and ReadTagTask reads.
        filePath = getIntent().getStringExtra("play_path");
        initViews();
        new ReadTagTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads back the keys onSaveInstanceState writes, with the ids defaulting to -1.
     */
    @Override
    public void onRestoreInstanceState(Bundle icicle) {
        this.filePath = icicle.getString("filename");
        this.albumId = icicle.getInt("albumid", -1);
        this.audioId = icicle.getInt("audioid", -1);
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("filename", this.filePath);
        outState.putInt("albumid", this.albumId);
        outState.putInt("audioid", this.audioId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the dialog reference when the activity is no longer visible.
        progressDialog = null;
    }

    // Returns 1 on success, -2 if the tag fields could not be set, -3 if the file could not be written.
    private int writeTagToFile(String[] texts) {
        // Runs on the SaveTagTask worker thread with the three edit fields' texts that saveTag
        // read on the UI thread. The return codes drive the dialog or toast that onSaveResult shows.
        String artist = texts[0];
        String album = texts[1];
        String title = texts[2];
        // The tag is taken from audioFile again; since the read used getTagOrCreateAndSetDefault,
        // a file that had no tag gets the default tag set then.
        final Tag tag = audioFile.getTag();
        try {
            // If any field or the artwork cannot be set, -2 is returned before anything is written
            // to disk.
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.TITLE, title);
            // Only a picked cover is written. Any existing artwork is deleted first so the new
            // picture replaces it instead of adding a second one.
            if (newCoverPath != null) {
                File albumPic = new File(newCoverPath);
                if (!albumPic.exists()) {
                    DebugLog.info("ALBUM  DOESNT EXIST");
                }
                Artwork localArtwork = ArtworkFactory.createArtworkFromFile(albumPic);
                if (tag.getFirstArtwork() != null) {
                    DebugLog.info("localArtwork != null");
                    tag.deleteArtworkField();
                    tag.setField(localArtwork);
                } else {
                    DebugLog.info("localArtwork == null");
                    tag.setField(localArtwork);
                }
            }
        } catch (Exception e) {
            DebugLog.warn("FieldDataInvalidException");
            e.printStackTrace();
            return -2;
        }
        try {
            // tagInfo is updated only after the file is written, so the next saveTag compares
            // against what is on disk; after saving artist "B" over "A", saving "B" again is a no
            // update.
            AudioFileIO.write(audioFile);
            if (tagInfo != null) {
                tagInfo.setTitle(title);
                tagInfo.setAlbum(album);
                tagInfo.setArtist(artist);
            }
            return 1;
        } catch (CannotWriteException e) {
            DebugLog.warn("CannotWriteException");
            e.printStackTrace();
            return -3;
        } catch (Exception e) {
            DebugLog.warn("CannotWriteException");
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so queued messages do not keep a
     * finished activity alive.
     */
    private static class CoverHandler extends Handler {

        private WeakReference<Mp3EditorActivity> activityRef;

        public CoverHandler(Mp3EditorActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Mp3EditorActivity activity = activityRef.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case 291:
                    // Storing the path makes saveTag see a change and writeTagToFile embed the
                    // picture; the picture is previewed in coverView as a circle.
                    activity.newCoverPath = (String) msg.obj;
                    DebugLog.info("ALBUM COVER： " + activity.newCoverPath);
                    if (activity.newCoverPath != null) {
                        Glide.with(activity)
                                .load(activity.newCoverPath)
                                .asBitmap()
                                .placeholder(R.drawable.ic_default_album)
                                .centerCrop()
                                .into(new BitmapImageViewTarget(activity.coverView) {
                                           @Override
                                           protected void setResource(Bitmap bitmap) {
                                               RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                                               circularBitmapDrawable.setCircular(true);
                                               activity.coverView.setImageDrawable(circularBitmapDrawable);
                                           }
                                       }
                                );
                    }
                    break;
            }
        }
    }

    /**
     * onPreExecute shows the loading view, doInBackground writes the tag off the UI thread, and
     * onPostExecute reports the result on the UI thread.
     */
    private class SaveTagTask extends AsyncTask<String[], Void, Integer> {

        @Override
        protected Integer doInBackground(String[]... vals) {
            return writeInBackground(vals);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onSaveResult(result);
        }

        protected Integer writeInBackground(String[]... vals) {
            // Only the first array is used; it holds artist, album and title in that order.
            return writeTagToFile(vals[0]);
        }

        /**
         * Results below 1 show a warning dialog, except 0, which shows nothing: -1 gives the
         * no-tag message, -2 and -3 the unknown error. On success a toast is shown and a
         * TagSavedEvent is posted with flag 1 when a new cover was saved, or 2 when only text
         * changed.
         */
        protected void onSaveResult(Integer result) {
            loadingProgress.setVisibility(View.INVISIBLE);
            DebugLog.info("SaveTask: " + result);
            if (result < 1) {
                if (result != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Mp3EditorActivity.this);
                    builder.setTitle(R.string.dlg_editwarning_title);
                    switch (result) {
                        case -1:
                            builder.setMessage(R.string.dlg_editwarning_no_tag);
                            break;
                        case -3:
                        case -2:
                            builder.setMessage(R.string.dlg_editwarning_unknown_error);
                            break;
                    }
                    builder.show();
                }
            } else {
                int flag = 1;
                Toast.makeText(Mp3EditorActivity.this, R.string.dlg_editok_content,
                        Toast.LENGTH_SHORT).show();
                if (Mp3EditorActivity.this.newCoverPath == null) {
                    flag = 2;
                }
                // Posted on the default bus with the written audioFile so subscribers can refresh
                // from it.
                EventBus.getDefault().post(new TagSavedEvent(flag, Mp3EditorActivity.this.audioFile));
            }
        }

        @Override
        protected void onPreExecute() {
            loadingProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Started with no arguments; the file to read comes from filePath.
     */
    private class ReadTagTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... vals) {
            return readInBackground(vals);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onReadResult(result);
        }

        protected Integer readInBackground(String... params) {
            try {
                audioFile = AudioFileIO.read(new File(filePath));
                audioFile.getAudioHeader();
                // Creates a default tag for a file without one, so loadTagFields always has a tag
                // to read.
                tag = audioFile.getTagOrCreateAndSetDefault();
                loadTagFields();
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        }


        protected void onReadResult(Integer result) {
            DebugLog.info("ReadAsyncTask result:" + result);
            // 1 is a plain success; 3 also marks sdCardError before showing the values.
            if ((result == 1) || (result == 3)) {
                if (result == 3) {
                    sdCardError = true;
                    Toast.makeText(Mp3EditorActivity.this, R.string.dlg_editwarning_sdcard_error,
                            Toast.LENGTH_SHORT).show();
                }
                // The loading view is hidden on both the success and the failure path.
                loadingProgress.setVisibility(View.INVISIBLE);
                showTagInfo();
                setupSaveButton();
                return;
            }
            super.onPostExecute(result);
            loadingProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(context, getString(R.string.dlg_editwarning_unknown_error), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the worker starts, so showTagInfo only sees artwork
            // from this read.
            if (coverBytes != null) coverBytes = null;
        }
    }
}
