/*
 * Records 16-bit stereo PCM at 8000 Hz from the microphone into a raw file, copies it into a WAV
 * file with a 44-byte header and then notifies the listener. start opens the AudioRecord and hands
 * a Callable to Utility.parallelExecute, which runs the capture loop, the WAV conversion and the
 * notification in that order. The loop ends when stop or cancel clears the volatile flags it
 * polls, after MAX_SECOND, or after a run of quiet buffers. That run is limited by bos before any
 * sound and by eos after it. The loop releases the AudioRecord itself, so each later start gets a
 * fresh one.
 */
package cn.com.quararix.framework.ai.audiorecoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.com.quararix.framework.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class AudioRecorder {
    private static final int    MAX_SECOND          = 59 * 1000;                               // 最大录音时长
    private static final int    LONG_SAMPLE_RATE    = 8000;                                    // 采样率
    private static final int    CHANNEL_IN_STEREO   = AudioFormat.CHANNEL_IN_STEREO;           // 双声道
    private static final int    ENCODING_PCM_16_BIT = AudioFormat.ENCODING_PCM_16BIT;          // 量化位数
    /**
     * Each read and each copy chunk uses this many bytes, the smallest buffer AudioRecord accepts
     * for this format.
     */
    private int                 bufferSizeInBytes   = AudioRecord.getMinBufferSize(LONG_SAMPLE_RATE, CHANNEL_IN_STEREO, ENCODING_PCM_16_BIT); // 缓冲区最小容量
    private AudioRecord         mAudioRecord;
    private volatile boolean    mRunning, mCancel;
    /**
     * Stays true until one buffer is louder than the quiet threshold, and so picks bos over eos as
     * the silence limit.
     */
    private boolean             isEmpty;                                                             //尚未检测到声音
    private long                mStartTimes, mBeginEmptyTimes;
    private String              mRawFilePath, mWavFilePath;
    private AudioRecorderListener listener;
    /**
     * Milliseconds of unbroken quiet allowed before the first sound (bos) and after it (eos).
     */
    private int                 bos                 = 5000;
    private int                 eos                 = 2000;

    public AudioRecorder(String rawFilePath, String wavFilePath, AudioRecorderListener listener) {
        this.mRawFilePath = rawFilePath;
        this.mWavFilePath = wavFilePath;
        this.listener = listener;
    }

    public AudioRecorder(String rawFilePath, String wavFilePath, AudioRecorderListener listener, int bos, int eos) {
        this(rawFilePath, wavFilePath, listener);
        this.bos = bos;
        this.eos = eos;
    }

    public void start() {
        // A second start while the loop still runs is ignored; the loop clears mRunning itself
        // when it exits.
        if (mRunning) return;
        if (mAudioRecord == null) {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, LONG_SAMPLE_RATE, CHANNEL_IN_STEREO, ENCODING_PCM_16_BIT, bufferSizeInBytes);
        }
        mAudioRecord.startRecording(); // 开启录音
        mStartTimes = System.currentTimeMillis();
        mBeginEmptyTimes = 0;
        isEmpty = true;
        mRunning = true;
        mCancel = false;
        Utility.parallelExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                writeDataToFile();
                copyWaveFile(mRawFilePath, mWavFilePath);// 创建wav文件
                // The WAV file is still built after cancel, but the listener is not told.
                if (listener != null && !mCancel) listener.onStopRecord();
                return true;
            }
        });
    }

    public void stop() {
        // Only clears the flag; the loop finishes its current read, then closes the file and
        // releases the recorder.
        if (mAudioRecord != null) mRunning = false;
    }

    public void cancel() {
        mCancel = true;
        this.stop();
    }

    // 将录音数据写入原始pcm文件
    private void writeDataToFile() {
        byte[] buffer = new byte[bufferSizeInBytes];
        FileOutputStream os = null;
        try {
            File file = new File(mRawFilePath);
            if (file.exists()) file.delete();
            // If the file cannot be opened, os stays null and the loop is skipped, but the
            // recorder is still stopped and released below.
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int length = 0;

        // 录音中，持续读取数据，超时或静音过长时结束
        while (os != null && !mCancel && mRunning) {
            length = mAudioRecord.read(buffer, 0, bufferSizeInBytes);
            if (length > 0) {
                try {
                    os.write(buffer, 0, length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Measured from start, so a session never records much past 59 seconds whatever the
            // sound level.
            if (System.currentTimeMillis() - mStartTimes > MAX_SECOND) break;
            double volume = calculateVolume(buffer);
            // A silent buffer scores 0 on calculateVolume's scale, while samples of magnitude 1000
            // score about 24 and count as sound.
            if (volume < 18) {
                // The quiet timer starts at the first quiet buffer of a run, and any loud buffer
                // resets it. With bos 5000 and no sound yet, the loop stops once the quiet has
                // lasted over 5000 ms from that buffer.
                if (mBeginEmptyTimes == 0) {
                    mBeginEmptyTimes = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - mBeginEmptyTimes > (isEmpty ? bos : eos)) {
                    break;
                }
            } else {
                mBeginEmptyTimes = 0;
                isEmpty = false;
            }
        }
        if (os != null) try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 释放资源
        mAudioRecord.stop();
        // Releasing here on the recording thread and clearing the field lets the next start build
        // a new AudioRecord.
        mAudioRecord.release();
        mAudioRecord = null;
        mRunning = false;
    }

    /**
     * Samples are read as little-endian 16-bit values, and those of 32768 and above are negative
     * and fold to 65535 - v. The sum is divided by the byte count and by 2, then mapped to 10 *
     * log10(x + 1). Example: 320 samples of magnitude 1000 in 640 bytes give 320000 / 640 / 2 =
     * 250, and log10(251) * 10 ≈ 24.0.
     */
    private double calculateVolume(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            int v = ((pcm[i]) & 0xFF) + (((pcm[i + 1]) & 0xFF) << 8);
            if (v >= 32768) v = 65535 - v;
            sum += Math.abs(v);
        }
        return Math.log10(sum / pcm.length / 2.0 + 1) * 10.0D;
    }

    private void copyWaveFile(String rawFilePath, String wavFilePath) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen = 0;
        // The RIFF size is the data length plus the 36 header bytes after the first 8; it is set
        // again once the raw size is known.
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = LONG_SAMPLE_RATE;
        int channels = 2;
        // 16 bits * 8000 Hz * 2 channels / 8 = 32000 bytes per second.
        long byteRate = 16 * LONG_SAMPLE_RATE * channels / 8;
        byte[] data = new byte[bufferSizeInBytes];
        try {
            in = new FileInputStream(rawFilePath);
            out = new FileOutputStream(wavFilePath);
            // The header needs the data length up front, so it is taken from the finished raw
            // file; one second of audio gives 32000 bytes and a totalDataLen of 32036.
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            writeWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
            while (in.read(data) != -1) {
                out.write(data);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Multi-byte fields go out little-endian, low byte first, and all 44 bytes are written before
     * any sample data.
     */
    private void writeWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);// 数据大小
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';// WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // 'fmt ' 块
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';// 过渡字节
        // 数据大小
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // 编码方式 1为PCM编码格式
        header[20] = 1; // format = 1
        header[21] = 0;
        // 通道数
        header[22] = (byte) channels;
        header[23] = 0;
        // 采样率，每个通道的播放速度
        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        // 音频数据传送速率,采样率*通道数*采样深度/8
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
        header[32] = (byte) (2 * 16 / 8);
        header[33] = 0;
        // 每个样本的数据位数
        header[34] = 16;
        header[35] = 0;
        // Data
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        out.write(header, 0, 44);
    }
}
