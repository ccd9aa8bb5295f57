/*
 * Plays a notification sound from an app resource through one shared Ringtone, either once or
 * repeated on a timer. Repeats are queued on a main-thread Handler. stopSound cancels the queued
 * repeats and stops the sound that is playing.
 */
package com.velvefen.shopmanager.push;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * PushMediaPlayer
 * 播放推送提示音
 *
 */
public enum PushMediaPlayer {
    INSTANCE;

    /**
     * Only the most recently created ringtone is kept; each play replaces it.
     */
    private Ringtone mRingtone;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 播放提示声音
     */
    public void playSendSound(Context context, int resId) {
        if (mRingtone == null) {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            this.mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        } else {
            // The previous sound is stopped before it is replaced, because once the field is
            // overwritten it can no longer be reached to stop it.
            mRingtone.stop();
            mRingtone = null;
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            this.mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
        }

        // Audio attributes are only set on API 21 and above. Media usage sends the sound through
        // the media stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRingtone.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build());
        }

        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }

    public void playSendSoundByCount(Context context, int resId, int intervalSeconds, int playCount) {
        for (int i = 0; i < playCount; i++) {
            // For example, an interval of 3 and a count of 3 give delays of 0, 3000 and 6000 ms. A
            // count of zero or less posts nothing.
            long delayMillis = intervalSeconds * 1000L * i;
            mHandler.postDelayed(() -> playSendSound(context, resId), delayMillis);
        }
    }

    /**
     * 停止播放提示声音
     */
    public void stopSound() {
        // A null token removes every callback and message pending on this handler, including
        // repeats that have not played yet.
        mHandler.removeCallbacksAndMessages(null);
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    public boolean isPlaying() {
        return mRingtone != null && mRingtone.isPlaying();
    }
}
