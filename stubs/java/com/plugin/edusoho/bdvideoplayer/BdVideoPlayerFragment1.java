/*
 * Video-player stand-in: the player library is not rebuilt and nothing is decoded or rendered.
 * A clock ticking once a second while "playing" moves the position (seconds) through the lesson's
 * length, sends mFaceMarkerHandler a message on reaching each face marker of an unfinished lesson,
 * and at the end calls onCompletion, which finishes the lesson. Its view is a plain
 * placeholder built in code: the state and position (tap to play or pause) and a seek bar.
 */
package com.plugin.edusoho.bdvideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class BdVideoPlayerFragment1 extends Fragment {

    protected Context mContext;
    protected String mVideoSource;
    protected String mVideoHead;
    protected int mLastPos;
    protected int[] faceMarkers;
    protected Handler mFaceMarkerHandler;
    protected int learnedSeconds;
    protected int getMaxLearningMins;

    private volatile boolean mPlaying;
    private boolean mStarted;
    private boolean mResume;
    private boolean mFinish;
    private boolean mProgress;
    private int mDuration;
    private int mMaxPos;
    private TextView mScreen;
    private SeekBar mSeekBar;
    private final Handler mClock = new Handler(Looper.getMainLooper());

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mLastPos++;
            mMaxPos = Math.max(mMaxPos, mLastPos);
            if (mLastPos >= mDuration) {
                onCompletion();
                return;
            }
            if (!mFinish && isMarker(mLastPos)) {
                mFaceMarkerHandler.sendEmptyMessage(mLastPos);
            }
            show();
            mClock.postDelayed(this, 1000);
        }
    };

    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mVideoSource = args.getString("mediaUri");
        mVideoHead = args.getString("headUrl");
        for (String part : args.getString("length", "0").split(":")) {
            mDuration = mDuration * 60 + Integer.parseInt(part.trim());
        }
        faceMarkers = args.getIntArray("faceMarkers") != null ? args.getIntArray("faceMarkers") : new int[0];
        getMaxLearningMins = args.getInt("maxLearningMins");
        learnedSeconds = args.getInt("todayLearnedSeconds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(mContext);
        frame.setBackgroundColor(Color.BLACK);
        frame.setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
        mScreen = new TextView(mContext);
        mScreen.setTextColor(Color.WHITE);
        mScreen.setGravity(Gravity.CENTER);
        mScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlaying) {
                    pausePlayer();
                } else if (mStarted) {
                    resumePlay(false);
                } else {
                    playVideo();
                }
            }
        });
        frame.addView(mScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSeekBar = new SeekBar(mContext);
        mSeekBar.setMax(mDuration);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mScreen.setText(time(progress) + " / " + time(mDuration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mClock.removeCallbacks(mTick);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
        frame.addView(mSeekBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        show();
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mStarted) {
            playVideo();
        } else if (mResume) {
            resumePlay(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = mPlaying;
        pausePlayer();
    }

    protected abstract void initFaceDetectHandler();

    protected abstract void resumePlay(boolean isRequestAgain);

    public abstract void startLessonView();

    protected void playVideo() {
        startLessonView();
        startPlayVideo();
    }

    protected void startPlayVideo() {
        if (mLastPos >= mDuration) {
            mLastPos = 0;
        }
        mStarted = true;
        mPlaying = true;
        mClock.removeCallbacks(mTick);
        mClock.postDelayed(mTick, 1000);
        show();
    }

    protected void pausePlayer() {
        mPlaying = false;
        mClock.removeCallbacks(mTick);
        mClock.post(mShow);
    }

    public void seekTo(int pos) {
        mLastPos = mProgress ? pos : Math.min(pos, mMaxPos);
        mClock.removeCallbacks(mTick);
        if (mPlaying) {
            mClock.postDelayed(mTick, 1000);
        }
        show();
    }

    public void onCompletion() {
        mPlaying = false;
        mClock.removeCallbacks(mTick);
        mLastPos = mDuration;
        show();
        lessonFinish();
    }

    protected void lessonFinish() {
        setFinish(true);
        setProgress(true);
    }

    public int getLastPos() {
        return mLastPos;
    }

    public void setLastPos(int pos) {
        mLastPos = pos;
        mMaxPos = Math.max(mMaxPos, pos);
    }

    public boolean isVideoPlaying() {
        return mPlaying;
    }

    public boolean isCacheVideo() {
        return mVideoSource != null && !mVideoSource.startsWith("http");
    }

    public boolean isFinished() {
        return mFinish;
    }

    public void setFinish(boolean finish) {
        mFinish = finish;
    }

    public void setProgress(boolean progress) {
        mProgress = progress;
    }

    public boolean isExceededLearningTime() {
        return getMaxLearningMins > 0 && learnedSeconds >= getMaxLearningMins * 60;
    }

    public int getCourseId() {
        return getArguments().getInt("courseId");
    }

    public int getLessonId() {
        return getArguments().getInt("lessonId");
    }

    public int getCurrentLoopTime() {
        return getArguments().getInt("currentLoopTime");
    }

    private boolean isMarker(int pos) {
        for (int marker : faceMarkers) {
            if (marker == pos) {
                return true;
            }
        }
        return false;
    }

    private void show() {
        String state = mLastPos >= mDuration ? "播放完毕" : mPlaying ? "播放中" : "已暂停";
        mScreen.setText(state + "  " + time(mLastPos) + " / " + time(mDuration));
        mSeekBar.setProgress(mLastPos);
    }

    private static String time(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
