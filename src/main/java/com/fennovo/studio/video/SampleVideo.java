/*
 * Extends StandardGSYVideoPlayer with the sample_video layout and a button that cycles the picture
 * ratio through default, 16:9 and 4:3. It also provides an entry point that stores a list of
 * sources and plays the first one. init runs the superclass setup before looking up the buttons.
 * The click handler keeps ratioMode, the button label and GSYVideoType's show type in step.
 */
package com.fennovo.studio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class SampleVideo extends StandardGSYVideoPlayer {

    private TextView moreScaleButton;
    private TextView switchSizeButton;
    public SampleVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public SampleVideo(Context context) {
        super(context);
    }

    public SampleVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaced by startPlayback; only its first entry is played.
     */
    private List<VideoSource> videoSources = new ArrayList<>();

    /**
     * 0 means default, 1 means 16:9 and 2 means 4:3; each click moves it forward and wraps 2 back
     * to 0.
     */
    private int ratioMode = 0;
    private int savedRatioMode = 0;

    /**
     * Views are looked up after super.init(context) returns. moreScale must be findable in this view
     * by then, because the listener is attached without a null check.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        initViews();
    }

    private void initViews(){
        moreScaleButton = (TextView) this.findViewById(R.id.moreScale);
        switchSizeButton = (TextView) this.findViewById(R.id.switchSize);
        moreScaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting from 0, three clicks show 16:9, then 4:3, then the default ratio again,
                // with the label changing each time.
                if (ratioMode == 0) {
                    ratioMode = 1;
                    moreScaleButton.setText(R.string.video_ratio_16);
                    // Every branch passes the new mode to GSYVideoType.setShowType and then requests
                    // layout on mTextureView, skipping the request when mTextureView is null.
                    GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_16_9);
                    if (mTextureView != null) {
                        mTextureView.requestLayout();
                    }
                } else if (ratioMode == 1) {
                    ratioMode = 2;
                    moreScaleButton.setText(R.string.video_ratio_4);
                    GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_4_3);
                    if (mTextureView != null) {
                        mTextureView.requestLayout();
                    }
                } else if (ratioMode == 2) {
                    ratioMode = 0;
                    moreScaleButton.setText(R.string.video_ratio);
                    GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
                    if (mTextureView != null) {
                        mTextureView.requestLayout();
                    }
                }
            }
        });
    }

    /**
     * 使用设置的videoSource 开始播放
     */
    public boolean startPlayback(List<VideoSource> sources, boolean cache, Object... objects) {
        // sources must be non-empty, since get(0) throws otherwise; the result is whatever setUp
        // returns for the first URL.
        videoSources = sources;
        return setUp(sources.get(0).getUrl(), cache, objects);
    }

    @Override
    public int getLayoutId() {
        return R.layout.sample_video;
    }

}
