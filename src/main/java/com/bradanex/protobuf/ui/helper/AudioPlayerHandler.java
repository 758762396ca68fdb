/*
 * Plays voice clips through the single MediaPlayer of a process-wide handler. startPlay stops any
 * current clip and calls play, which sets routing from the saved mode, prepares synchronously and
 * stores the player only once it has started. Completion and error callbacks both reach onPlayEnd.
 * mediaPlayer, currentPlayPath and appContext are guarded by the instance lock; play,
 * releasePlayer and restoreRouting take no lock and are called only from synchronized methods.
 */
package com.bradanex.protobuf.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.bradanex.protobuf.imservice.event.AudioEvent;
import com.bradanex.protobuf.utils.Logger;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * @desc 语音消息的播放，以及扬声器/听筒切换
 * One clip plays at a time; starting another stops the current one. The output is the speaker
 * (AudioManager.MODE_NORMAL) or the earpiece (AudioManager.MODE_IN_CALL); the choice is kept in
 * the preferences file "im_audio" and switching while a clip plays continues it on the new output.
 * AudioEvent.AUDIO_STOP_PLAY is posted on EventBus whenever a clip ends or is stopped.
 */
public class AudioPlayerHandler {

    private static Logger logger = Logger.getLogger(AudioPlayerHandler.class);

    private static final String SP_FILE = "im_audio";
    private static final String SP_KEY_AUDIO_MODE = "audioMode";

    private static AudioPlayerHandler instance;

    /**
     * Non-null only from a successful start until release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Cleared together with the player, so it is null whenever mediaPlayer is null.
     */
    private String currentPlayPath;
    /**
     * Context of the last play call, kept so restoreRouting can reach AudioManager from
     * stopPlayer, which gets no context.
     */
    private Context appContext;

    public static synchronized AudioPlayerHandler getInstance() {
        if (instance == null) {
            instance = new AudioPlayerHandler();
        }
        return instance;
    }

    private AudioPlayerHandler() {
    }

    /**
     * AudioManager.MODE_NORMAL (speaker, the default) or AudioManager.MODE_IN_CALL (earpiece).
     */
    public int getAudioMode(Context ctx) {
        // A null context gives the speaker default without reading preferences.
        if (ctx == null) {
            return AudioManager.MODE_NORMAL;
        }
        return getPreferences(ctx).getInt(SP_KEY_AUDIO_MODE, AudioManager.MODE_NORMAL);
    }

    /**
     * Chooses the output: AudioManager.MODE_IN_CALL for the earpiece, anything else for the
     * speaker. A clip that is playing goes on from where it is on the new output.
     */
    public synchronized void setAudioMode(int mode, Context ctx) {
        if (ctx == null) {
            return;
        }
        // Any value other than MODE_IN_CALL is stored as MODE_NORMAL, so this method saves only
        // those two values.
        int newMode = mode == AudioManager.MODE_IN_CALL ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL;
        // apply writes to disk later, but the in-memory preferences already hold the new mode when
        // play reads it below.
        getPreferences(ctx).edit().putInt(SP_KEY_AUDIO_MODE, newMode).apply();
        if (isPlaying()) {
            String path = currentPlayPath;
            // Read before release, since the released player cannot report it; 3200 ms resumes 3.2
            // s into the clip.
            int position = mediaPlayer.getCurrentPosition();
            // releasePlayer rather than stopPlayer, so no stop event is posted for the switch;
            // play sets routing afresh.
            releasePlayer();
            // If the restart fails the clip is over, so the stop event is posted here; play has
            // already reset routing.
            if (!play(ctx, path, position)) {
                EventBus.getDefault().post(AudioEvent.AUDIO_STOP_PLAY);
            }
        }
    }

    /**
     * Plays the audio file, stopping any clip already playing. False when the file cannot be
     * played.
     */
    public synchronized boolean startPlay(Context ctx, String filePath) {
        // Stops first even when the new path is invalid, so a failed start still ends the previous
        // clip.
        stopPlayer();
        if (ctx == null || TextUtils.isEmpty(filePath)) {
            return false;
        }
        return play(ctx, filePath, 0);
    }

    public synchronized void stopPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        releasePlayer();
        restoreRouting();
        EventBus.getDefault().post(AudioEvent.AUDIO_STOP_PLAY);
    }

    public synchronized boolean isPlaying() {
        try {
            // isPlaying can throw IllegalStateException in some player states; that counts as not
            // playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The file playing now, or null.
     */
    public synchronized String getCurrentPlayPath() {
        return mediaPlayer == null ? null : currentPlayPath;
    }

    private boolean play(Context ctx, String filePath, int position) {
        // Replaced on every play, even a failing one, so restoreRouting uses the latest context.
        appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        boolean earpiece = getAudioMode(appContext) == AudioManager.MODE_IN_CALL;
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The earpiece uses MODE_IN_COMMUNICATION, not the stored MODE_IN_CALL; the stored
            // value only picks the output.
            audioManager.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!earpiece);
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(earpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            player.setDataSource(filePath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Passes the firing player so onPlayEnd can tell a stale callback from the
                    // current clip.
                    onPlayEnd(mp);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    logger.e("audio#play error what:%d extra:%d", what, extra);
                    onPlayEnd(mp);
                    // Returning true marks the error handled, so the completion listener is not
                    // also called.
                    return true;
                }
            });
            player.prepare();
            if (position > 0) {
                // Seeks only when resuming after a mode switch; startPlay passes 0.
                player.seekTo(position);
            }
            player.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            logger.e("audio#play failed, path:%s, %s", filePath, e.toString());
            // The new player is released and routing reset; mediaPlayer stays as the caller left
            // it, already released to null.
            player.release();
            restoreRouting();
            return false;
        }
        // Stored only after start succeeded, so a failure never leaves a player that is not
        // playing in the field.
        mediaPlayer = player;
        currentPlayPath = filePath;
        return true;
    }

    private synchronized void onPlayEnd(MediaPlayer player) {
        // A callback from a player other than the current one only releases that player and leaves
        // the current clip playing.
        if (player != mediaPlayer) {
            player.release();
            return;
        }
        stopPlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException in states it does not accept; release follows
                // either way.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentPlayPath = null;
    }

    private void restoreRouting() {
        // Nothing to restore before the first play call.
        if (appContext == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    private static SharedPreferences getPreferences(Context ctx) {
        Context context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        return context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
    }
}
