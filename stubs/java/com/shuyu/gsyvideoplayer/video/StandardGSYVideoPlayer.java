/*
 * Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (the library is not served): a player view
 * that inflates getLayoutId(), shows the video on a TextureView (field mTextureView) sized by the
 * type in GSYVideoType, and plays the source given to setUp(url, cache, title...) with
 * android.media.MediaPlayer.
 * Its layout holds surface_container (the video's parent), start (play/pause) and title.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

public class StandardGSYVideoPlayer extends FrameLayout {

    /** The view the video is drawn on; its measured size follows GSYVideoType's show type. */
    protected View mTextureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String url;
    private boolean prepared;
    private boolean playWhenPrepared;
    private TextView startButton;
    private TextView titleView;

    /**
     * The fullFlag argument is ignored here, whereas in GSYVideoPlayer this constructor marks the
     * instance as the full-screen player.
     */
    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** Inflates the layout and puts the video view into its surface_container. */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        RatioTextureView textureView = new RatioTextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        mTextureView = textureView;
        ViewGroup container = (ViewGroup) findViewById(R.id.surface_container);
        container.addView(mTextureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        titleView = (TextView) findViewById(R.id.title);
        startButton = (TextView) findViewById(R.id.start);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
    }

    public int getLayoutId() {
        return R.layout.video_layout_standard;
    }

    /**
     * Sets the source to play; objects[0], when a String, is shown as the title. The cache flag
     * is accepted and not used: files are played from where they are.
     */
    public boolean setUp(String url, boolean cache, Object... objects) {
        release();
        this.url = url;
        if (objects != null && objects.length > 0 && objects[0] instanceof String) {
            titleView.setText((String) objects[0]);
        }
        return url != null && url.length() > 0;
    }

    /** Prepares the source (once) and starts it. */
    public void play() {
        if (url == null) {
            return;
        }
        playWhenPrepared = true;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (mTextureView != null) {
                        mTextureView.requestLayout();
                    }
                    if (playWhenPrepared) {
                        mp.start();
                        startButton.setText(R.string.video_pause);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    startButton.setText(R.string.video_play);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    startButton.setText(R.string.video_error);
                    return true;
                }
            });
            try {
                mediaPlayer.setDataSource(url);
                if (surface != null) {
                    mediaPlayer.setSurface(surface);
                }
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                startButton.setText(R.string.video_error);
            }
        } else if (prepared) {
            mediaPlayer.start();
            startButton.setText(R.string.video_pause);
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        startButton.setText(R.string.video_play);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playWhenPrepared = false;
        startButton.setText(R.string.video_play);
    }

    /** Measures itself inside its parent at 16:9, 4:3 or the video's own ratio, as GSYVideoType says. */
    private class RatioTextureView extends TextureView {

        RatioTextureView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float ratio = 0;
            switch (GSYVideoType.getShowType()) {
                case GSYVideoType.SCREEN_TYPE_16_9:
                    ratio = 16f / 9f;
                    break;
                case GSYVideoType.SCREEN_TYPE_4_3:
                    ratio = 4f / 3f;
                    break;
                // Every show type other than 16:9 and 4:3 lands here and gets the video's own
                // ratio. In this stub, GSYVideoPlayer's full-screen types (stretch or crop to
                // fill) therefore do not fill the view as they do in the library.
                default:
                    if (mediaPlayer != null && prepared && mediaPlayer.getVideoHeight() > 0) {
                        ratio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
                    }
                    break;
            }
            if (ratio > 0 && width > 0 && height > 0) {
                if (width / ratio <= height) {
                    height = Math.round(width / ratio);
                } else {
                    width = Math.round(height * ratio);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
