package com.galleno.android.oldwine.widget.chatbar.speech;

import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

/**
 * Records voice messages as AMR files in one directory, one recording at a time.
 */
public class AudioUtil {

    private static AudioUtil sInstance;

    private String mDir;
    private String mCurrentFilePath;
    private MediaRecorder mRecorder;
    private AudioStateListener mListener;

    private AudioUtil(String dir) {
        mDir = dir;
    }

    /**
     * The directory of the first call is kept.
     */
    public static AudioUtil getInstance(String dir) {
        if (sInstance == null) {
            sInstance = new AudioUtil(dir);
        }
        return sInstance;
    }

    public interface AudioStateListener {
        void wellPrepared();
    }

    public void setOnAudioStateListener(AudioStateListener listener) {
        mListener = listener;
    }

    /**
     * Starts recording into a new file. The listener hears only of a recorder that started; on
     * failure it stays silent and cancel() cleans up.
     */
    public void prepareAudio() {
        try {
            File dir = new File(mDir);
            dir.mkdirs();
            mCurrentFilePath = new File(dir, UUID.randomUUID() + ".amr").getAbsolutePath();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setOutputFile(mCurrentFilePath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.prepare();
            mRecorder.start();
            if (mListener != null) {
                mListener.wellPrepared();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 1..maxLevel from the loudest sample since the last call
     */
    public int getVoicLevel(int maxLevel) {
        return mRecorder == null ? 1 : maxLevel * mRecorder.getMaxAmplitude() / 32768 + 1;
    }

    /**
     * Stops recording and keeps the file.
     */
    public void release() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when nothing was recorded yet
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Stops recording and deletes the file.
     */
    public void cancel() {
        release();
        if (mCurrentFilePath != null) {
            new File(mCurrentFilePath).delete();
            mCurrentFilePath = null;
        }
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }
}
