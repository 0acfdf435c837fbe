package com.galleno.android.oldwine.widget.chatbar.speech;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.galleno.android.oldwine.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音按钮
 *
 */
public class SpeechButton extends Button implements View.OnLongClickListener {

    // ========== 录音动画相关 begin ========== //

    private VolumeView mVolumeView;

    // 正常状态
    private final static int STATE_NORMAL = 1;
    // 录音ing
    private final static int STATE_RECORDING = 2;
    // 取消滑块
    private final static int STATE_CANCEL = 3;
    // 当前状态
    private int mCurState = STATE_NORMAL;

    // 是否开始录音
    private boolean isRecording = false;

    // 录音时间
    private Timer mTimer = null;
    private float mTime;

    private static final int MSG_AUDIO_PREPARE = 0x100;
    private static final int MSG_VOICE_CHANGE = 0x110;
    private static final int MSG_DIALOG_DIMISS = 0x111;

    /**
     * Built on the thread that creates the view, so Timer ticks and the prepared callback reach
     * the popup on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Sent once the recorder reports it is prepared. It shows the popup, marks
                // recording and starts volume polling.
                case MSG_AUDIO_PREPARE:
                    // 在audioStateChange监听内把显示dialog的message发送过来
                    mVolumeView.show(getRootView());
                    isRecording = true;

                    if (isRecording) {
                        mVolumeView.recording();
                    }

                    getVoiceVolume();
                    break;
                case MSG_VOICE_CHANGE:
                    // The level is requested with a maximum of 7, and VolumeView turns it into a
                    // drawable name.
                    mVolumeView.updateVoicLevel(mAudioUtil.getVoicLevel(7));
                    break;
                case MSG_DIALOG_DIMISS:
                    reset();

                    mVolumeView.dismiss();
                    break;

            }
        }
    };

    // ========== 录音动画相关 end ========== //

    public SpeechButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SpeechButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeechButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnLongClickListener(this);

        // The context must be an Activity, or this cast throws.
        mVolumeView = new VolumeView((Activity) getContext());
        String dir = getSDPath() + "/OldWine/voices/";
        mAudioUtil = AudioUtil.getInstance(dir);
        if (mAudioUtil != null) {
            mAudioUtil.setOnAudioStateListener(new AudioUtil.AudioStateListener() {
                @Override
                public void wellPrepared() {
                    mHandler.sendEmptyMessage(MSG_AUDIO_PREPARE);
                }
            });
        }
    }

    /**
     * 获取音量大小
     */
    private void getVoiceVolume() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Ticks every 100 ms with no initial delay, each adding 0.1 to mTime, so the 2-second
        // minimum is about 20 ticks.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTime += 0.1f;
                mHandler.sendEmptyMessage(MSG_VOICE_CHANGE);
            }
        }, 0, 100);
    }

    // ========== 语音事件监听 begin ========== //

    public interface AudioFinishiListener {
        public void onRecordFinish(float time, String file);
    }

    private AudioFinishiListener mListener;

    private AudioUtil mAudioUtil;

    private boolean mReady;

    @Override
    public boolean onLongClick(View v) {
        // Marks that a long press started preparation. A release without it is treated as a plain
        // tap and only resets. A too-short message still pending from the last press would reset
        // this recording, so it is dropped; the prepared popup shows the recording look again.
        mHandler.removeMessages(MSG_DIALOG_DIMISS);
        mReady = true;
        mAudioUtil.prepareAudio();
        return false;
    }

    public void setAudioFinishiListener(AudioFinishiListener audioFinishiListener) {
        mListener = audioFinishiListener;
    }

    public String getSDPath() {

        // Without external storage the recordings go to the app's own files.
        File sdDir = getContext().getFilesDir();

        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在

        if (sdCardExist) {

            sdDir = Environment.getExternalStorageDirectory();//获取跟目录

        }

        return sdDir.getAbsolutePath();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                changeState(STATE_RECORDING);

                break;

            case MotionEvent.ACTION_MOVE:
                if (isRecording) {
                    if (wantToCancel(x, y)) {
                        changeState(STATE_CANCEL);

                    } else {
                        changeState(STATE_RECORDING);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // The timer is stopped first so that mTime cannot change during the checks below.
                if (mTimer != null)
                    mTimer.cancel();
                mTimer = null;

                if (!mReady) {
                    reset();
                    return super.onTouchEvent(event);

                } else if (!isRecording || mTime < 2) {
                    // 录音时间太短
                    mVolumeView.tooShort();
                    mAudioUtil.cancel();

                    // The too-short message stays for 1300 ms before the dismiss message hides the
                    // popup, unless a new long press starts first. The flags are reset immediately
                    // below.
                    mHandler.sendEmptyMessageDelayed(MSG_DIALOG_DIMISS, 1300);

                } else if (mCurState == STATE_RECORDING) {

                    // Sent only when the finger is released inside the button. A release after
                    // sliding outside cancels the recording.
                    mVolumeView.dismiss();
                    mAudioUtil.release();
                    if (mListener != null) {
                        mListener.onRecordFinish(mTime, mAudioUtil.getCurrentFilePath());
                    }
                } else {
                    mVolumeView.dismiss();
                    mAudioUtil.cancel();
                }

                reset();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 恢复标志位以及状态， 在生成语音后作相应工作
     */
    private void reset() {
        mReady = false;
        mTime = 0;
        isRecording = false;
        changeState(STATE_NORMAL);
    }

    /**
     * 判断滑动是否超出了正常范围
     *
     * @param x
     * @param y
     * @return
     */
    private boolean wantToCancel(int x, int y) {
        // Any point outside the button's bounds counts as cancelling, with no margin.
        return x < 0 || x > getWidth() || y < 0 || y > getHeight();
    }

    private void changeState(int state) {

        // Text changes only on a real state change, so repeated MOVE events in the same state do
        // nothing. Cancel switches the popup to its cancel view, and a return to recording
        // switches it back.
        if (mCurState != state) {
            mCurState = state;
            switch (state) {
                case STATE_NORMAL:
                    setText(R.string.str_recorder_normal);
                    break;

                case STATE_RECORDING:
                    setText(R.string.str_recorder_recording);
                    if (isRecording) {
                        mVolumeView.recording();
                    }
                    break;

                case STATE_CANCEL:
                    setText(R.string.str_recorder_cancel);
                    mVolumeView.wantToCancel();
                    break;
            }
        }

    }

// ========== 语音事件监听 end ========== //

}
