/*
 * Static helpers drive the Android AudioManager fetched from the context's audio system service.
 * They read and set microphone mute and speakerphone, switch between normal-mode music output and
 * communication-mode voice-call output, set or step stream volume, and probe whether the
 * microphone can be opened. Each method that takes a Context does nothing, or returns false or 0,
 * when that service is not an AudioManager. restoreAudioOnWebRTCRelease undoes what
 * setSpeakerTurnOnForWebRTC sets, returning to normal mode with speakerphone on.
 * checkAudioDeviceAvailable runs the microphone probe on the io scheduler and delivers its boolean
 * on the Android main thread.
 */
package com.obtania.forummaoyt.meet.janus.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * @Description: 音频管理工具类
 */
public class AudioManagerUtils {

    /**
     * Reports the microphone mute state, not the output volume; false when the audio service is
     * unavailable.
     */
    public static boolean isMute(Context context) {
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        return (audioService instanceof AudioManager) &&
                ((AudioManager) audioService).isMicrophoneMute();
    }

    public static boolean isSpeakerOn(Context context) {
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        return (audioService instanceof AudioManager) &&
                ((AudioManager) audioService).isSpeakerphoneOn();
    }

    public static void setMute(Context context, boolean mute) {
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        if (audioService instanceof AudioManager) {
            setMute((AudioManager) audioService, mute);
        }
    }

    /**
     * Exceptions from setMicrophoneMute are only printed, so the caller gets no signal that muting
     * failed.
     */
    public static void setMute(AudioManager audioManager, boolean mute) {
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMicrophoneMute(mute);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSpeakerTurnOn(Context context, boolean turnOn) {
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        if (audioService instanceof AudioManager) {
            setSpeakerTurnOn((AudioManager) audioService, turnOn);
        }
    }

    /**
     * Turning on selects normal mode and re-applies the music stream's own current volume, so its
     * level is unchanged and no UI is shown (flags 0). Turning off selects communication mode and
     * sets the voice-call stream to its maximum before disabling speakerphone.
     */
    public static void setSpeakerTurnOn(AudioManager audioManager, boolean turnOn) {
        if (audioManager == null) {
            return;
        }
        if (turnOn) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    public static void setSpeakerTurnOnForWebRTC(Context context, boolean turnOn) {
        if (context == null) {
            return;
        }
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        if (!(audioService instanceof AudioManager)) {
            return;
        }
        AudioManager audioManager = (AudioManager) audioService;
        // Communication mode is set whether turnOn is true or false; only the speakerphone flag
        // follows turnOn.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Voice-call volume is placed three steps below its maximum, e.g. a maximum of 7 gives 4.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 3, 0);
        audioManager.setSpeakerphoneOn(turnOn);
    }

    public static void restoreAudioOnWebRTCRelease(Context context) {
        if (context == null) {
            return;
        }
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        if (!(audioService instanceof AudioManager)) {
            return;
        }
        AudioManager audioManager = (AudioManager) audioService;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Returns the stream's previous volume as a fraction of its maximum so a caller can restore it
     * later. Example: max 15, current 9 returns 0.6; a volumeRatio of 0.5 sets (int) 7.5 = 7.
     */
    public static float setVolume(Context context, int streamType, float volumeRatio) {
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        if (!(audioService instanceof AudioManager)) {
            return 0.0f;
        }
        AudioManager audioManager = (AudioManager) audioService;
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        int currentVolume = audioManager.getStreamVolume(streamType);
        float currentRatio = currentVolume / (float) maxVolume;
        audioManager.setStreamVolume(streamType, (int) (volumeRatio * maxVolume), 0);
        return currentRatio;
    }

    /**
     * FLAG_SHOW_UI makes the system volume panel appear for each step.
     */
    public static void adjustVolume(Context context, int streamType, boolean increase) {
        Object audioService = context.getSystemService(Context.AUDIO_SERVICE);
        if (audioService instanceof AudioManager) {
            ((AudioManager) audioService).adjustStreamVolume(
                    streamType,
                    increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * The returned Disposable must be disposed to drop a pending result, for example when the
     * caller is destroyed.
     */
    public static Disposable checkAudioDeviceAvailable(Context context,
                                                       Consumer<Boolean> onNext,
                                                       Consumer<Throwable> onError) {
        return Observable.fromCallable(() -> isAudioDeviceIdle(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }

    public static boolean isAudioPermissionGranted(Context context) {
        if (context == null) {
            return false;
        }
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager()
                .checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName());
    }

    /**
     * Without RECORD_AUDIO the probe cannot open the mic, so it reports true. Otherwise it opens
     * an 8000 Hz mono 16-bit recorder with the minimum buffer, starts it, and returns true only
     * when getRecordingState returns 3.
     */
    private static boolean isAudioDeviceIdle(Context context) {
        if (!isAudioPermissionGranted(context)) {
            return true;
        }
        AudioRecord record = null;
        try {
            int count = 0;
            int rate = 8000;
            int buf = AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf);
            record.startRecording();
            int state = record.getRecordingState();
            if (3 == state) {
                count++;
            }
            // Releasing here frees the microphone right after the probe. Any exception, including
            // a failed constructor or start, releases what was created and returns false.
            record.release();
            return count == 1;
        } catch (Exception e) {
            if (record != null) {
                try {
                    record.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }
}
