/*
 * Tests microphone access by opening a real AudioRecord rather than querying a permission flag.
 * The singleton's first probe reads several buffers and reports success if any read returns
 * non-zero samples. The second probe uses a static recorder with stereo settings and only checks
 * whether recording actually starts. Each probe opens its own recorder and releases it before
 * returning.
 */
package com.obtania.forummaoyt.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class CheckPermissionUtils {

    private static final String TAG = "CheckPermissionUtils";
    /**
     * Result of the last buffer-reading probe, reset to false at the start of each call.
     */
    private Boolean isHasPermission;
    Boolean isGetVoiceRun;
    /**
     * Created eagerly when the class loads, so the null check in getinstance only matters if this
     * field is cleared.
     */
    private static CheckPermissionUtils checkPermissionUtils = new CheckPermissionUtils();
    private AudioRecord mAudioRecord;
    /**
     * Grows by 2 per read, and the loop stops once it exceeds 10.
     */
    private int count = 0;
    /**
     * Used only to pause briefly between reads.
     */
    private Object mLock = new Object();

    private CheckPermissionUtils() {
    }

    public static CheckPermissionUtils getinstance(){
        if (checkPermissionUtils==null){
            checkPermissionUtils = new CheckPermissionUtils();
        }
        return checkPermissionUtils;
    }


    public Boolean isHasAudioRecordingPermission(Context context){
        count=0;
        isHasPermission=false;

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

        // Sized in shorts from a minimum buffer size given in bytes, so each read asks for
        // BUFFER_SIZE shorts.
        short[] buffer = new short[BUFFER_SIZE];
        isGetVoiceRun = true;
        try {
            mAudioRecord.startRecording();
        while (isGetVoiceRun) {
            // Count goes 2, 4, 6, 8, 10, 12, and the flag is cleared at 12, so the loop runs six
            // reads in total.
            count+=2;
            if (count>10){
                isGetVoiceRun=false;
            }
            // r是实际读取的数据长度，一般而言r会小于buffer_size
            int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
            long v = 0;
            // 将 buffer 内容取出，进行平方和运算
            for (int i = 0; i < buffer.length; i++) {
                // Sums the squares of the whole buffer, including slots left from earlier reads.
                v += buffer[i] * buffer[i];
            }
            // 平方和除以数据总长度，得到音量大小。
            double mean = v / (double) r;
            double volume = 10 * Math.log10(mean);
            Log.d(TAG, "-------分贝值:" + volume + "----v" + v + "------r" + r);
            // 读到非零数据说明有录音权限
            if (v > 0 && r > 0) {
                isHasPermission= true;
            }
            synchronized (mLock) {
                try {
                    // Waits 5 ms between reads unless notified earlier.
                    mLock.wait(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Normal exit releases the recorder, and the catch block below covers failures after
        // construction.
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
        return isHasPermission;
    }



    public static AudioRecord audioRecord;
    static final int SAMPLE_RATE_IN_HZ = 44100;
    /**
     * Computed once at class load with the default input channel, and used only by the
     * buffer-reading probe.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
            SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT);
    // 指定麦克风
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    // 录音采样率
    public static int sampleRateInHz = 44100;
    // 录音通道
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    // 音频格式
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    // 缓冲区字节大小
    public static int bufferSizeInBytes = 0;

    /**
     * 检测麦克风是否可用
     * AudioRecord类，它的功能就是进行音频采集
     */
    public boolean isHasPermission() {
        // The recorder lives in a static field. When recording fails to start, it is released
        // and cleared, so the next call creates a new one.
        bufferSizeInBytes = 0;
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);
        if (audioRecord == null) {
            audioRecord = new AudioRecord(audioSource, sampleRateInHz,
                    channelConfig, audioFormat, bufferSizeInBytes);
        }
        // 开始录制音频
        try {
            // A failed start is only logged, and the recording-state check below decides the
            // result.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        /**
         * 根据开始录音判断是否有录音权限
         */
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            audioRecord = null;
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        return true;
    }

}
