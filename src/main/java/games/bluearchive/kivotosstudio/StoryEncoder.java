/*
 * Encodes a story export on Android: Base64 images are converted to YUV and fed to an H.264
 * encoder, and Base64 PCM chunks are fed to an AAC encoder, each muxed into its own temporary MP4
 * file in the given directory. The two encoders share the codec and muxer fields, so the order is
 * beginVideo, frame calls with rising timestamps, endVideo, then optionally beginAudio, pcm calls,
 * endAudio, and finally finish. finish interleaves the two single-track files into one merged MP4
 * by timestamp, or returns the video file alone when no audio was recorded. cancel tears down
 * whatever is open and deletes the temporary files.
 */
package games.bluearchive.kivotosstudio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class StoryEncoder {
    private final File directory;
    private File video;
    private File audio;
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Index of the muxer track, or -1 until drain sees the encoder's output format and adds the
     * track.
     */
    private int track = -1;
    /**
     * True once drain has started the muxer, so teardown calls muxer.stop only on a started muxer.
     */
    private boolean muxStarted;
    /**
     * Selects which input is accepted: frame needs false, pcm needs true.
     */
    private boolean audioMode;
    /**
     * Count of PCM bytes queued so far, used for both sample timestamps and the 180-second cap.
     */
    private long pcmBytes;
    private int sampleRate;
    private int channels;
    private int width;
    private int height;
    /**
     * Reused ARGB buffer of width*height ints, filled from each decoded bitmap.
     */
    private int[] pixels;
    /**
     * Starts at -1 so a first frame at pts 0 passes the strictly-increasing check.
     */
    private long lastPts = -1;

    StoryEncoder(File directory) { this.directory = directory; }

    void beginVideo(int w, int h, int fps, int bitrate) throws Exception {
        // Accepts only the sizes 960x540, 1280x720 and 1920x1080, exactly 24 fps, and 0.5 to 5
        // Mbps.
        if ((w != 960 || h != 540) && (w != 1280 || h != 720) && (w != 1920 || h != 1080) || fps != 24 || bitrate < 500_000 || bitrate > 5_000_000)
            throw new IOException("Thông số video không hợp lệ.");
        width = w; height = h; pixels = new int[w * h];
        video = File.createTempFile("story-video-", ".mp4", directory);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        // Flexible YUV420 makes getInputImage expose separate planes with their own strides, which
        // frame writes into directly.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate); format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        // Colour metadata matches the BT.601 limited-range coefficients used in frame.
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        // A key frame every 2 seconds, 48 frames at 24 fps.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps); format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC); codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer = new MediaMuxer(video.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The muxer is not started here; drain starts it when the encoder reports its output
        // format.
        codec.start(); audioMode = false; lastPts = -1;
    }

    /**
     * Waits up to 10 seconds for a free input buffer, polling 10 ms at a time and draining output
     * between tries so the encoder can release input buffers.
     */
    private int input() throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            drain(false); int index = codec.dequeueInputBuffer(10_000);
            if (index >= 0) return index;
        }
        throw new IOException("Bộ mã hóa không phản hồi.");
    }

    void frame(String data, long pts) throws Exception {
        // pts is in microseconds, must strictly increase and stay within 180,000,000 (180 s); the
        // Base64 text is capped at 16,000,000 characters.
        if (codec == null || audioMode || pts <= lastPts || pts < 0 || pts > 180_000_000L || data == null || data.length() > 16_000_000)
            throw new IOException("Khung hình không hợp lệ.");
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Sai kích thước khung hình.");
        }
        // Pixels are copied row by row with stride width, so the bitmap can be recycled before
        // encoding.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height); bitmap.recycle();
        int index = input(); Image image = codec.getInputImage(index);
        if (image == null) throw new IOException("Thiết bị không cung cấp bộ đệm YUV. Thử xuất trên trình duyệt Chrome.");
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int yp = y.position(), up = u.position(), vp = v.position();
        int yr = planes[0].getRowStride(), ur = planes[1].getRowStride(), vr = planes[2].getRowStride();
        int yi = planes[0].getPixelStride(), ui = planes[1].getPixelStride(), vi = planes[2].getPixelStride();
        // Luma plane, BT.601 limited range
        for (int py = 0; py < height; py++)
            for (int px = 0; px < width; px++) {
                // The shift binds after the additions, so Y = (66R+129G+25B+128)>>8; white gives
                // 56228>>8 = 219, plus 16 gives 235.
                int c = pixels[py * width + px]; int Y = ((c >> 16) & 255) * 66 + ((c >> 8) & 255) * 129 + (c & 255) * 25 + 128 >> 8;
                y.put(yp + py * yr + px * yi, (byte) clamp(Y + 16));
            }
        // Chroma planes from the average of each 2x2 block
        for (int py = 0; py < height; py += 2)
            for (int px = 0; px < width; px += 2) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
                    int c = pixels[(py + dy) * width + px + dx]; r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
                }
                // Divides each sum of four samples by 4 to get the block average.
                r >>= 2;
                g >>= 2;
                b >>= 2;
                // Grey inputs give U = V = 128; pure blue gives U = (112*255+128>>8)+128 = 240.
                int U = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128, V = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
                // Offsets use each plane's row and pixel stride, so both planar (pixel stride 1)
                // and interleaved (pixel stride 2) layouts are filled correctly.
                int uo = up + py / 2 * ur + px / 2 * ui, vo = vp + py / 2 * vr + px / 2 * vi;
                u.put(uo, (byte) clamp(U)); v.put(vo, (byte) clamp(V));
            }
        // The image is closed before queueing; the size is the 4:2:0 byte count, e.g. 1280x720
        // gives 1,382,400.
        image.close(); codec.queueInputBuffer(index, 0, width * height * 3 / 2, pts, 0); lastPts = pts; drain(false);
    }

    private static int clamp(int n) { return Math.max(0, Math.min(255, n)); }

    /**
     * The end-of-stream timestamp is one frame after the last, 41,667 µs being about 1/24 s.
     */
    void endVideo() throws Exception { finishCodec(Math.max(0, lastPts) + 41_667); pixels = null; }

    void beginAudio(int rate, int ch, int bitrate) throws Exception {
        // Rejects while a codec is still open, so endVideo must come first; only 44.1 kHz stereo
        // at 96 kbps is allowed.
        if (codec != null || rate != 44100 || ch != 2 || bitrate != 96000) throw new IOException("Thông số âm thanh không hợp lệ.");
        sampleRate = rate; channels = ch; pcmBytes = 0; audioMode = true;
        audio = File.createTempFile("story-audio-", ".m4a", directory);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer = new MediaMuxer(audio.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxStarted = false; track = -1; codec.start();
    }

    void pcm(String data) throws Exception {
        if (codec == null || !audioMode || data == null || data.length() > 1_000_000) throw new IOException("Khối âm thanh không hợp lệ.");
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // Each chunk must hold whole frames of 2 bytes per channel, and the total may not pass 180
        // s: 44100*180*4 = 31,752,000 bytes.
        if (bytes.length % (channels * 2) != 0 || pcmBytes + bytes.length > sampleRate * 180L * channels * 2)
            throw new IOException("Âm thanh vượt giới hạn.");
        int offset = 0;
        while (offset < bytes.length) {
            int index = input(); ByteBuffer buffer = codec.getInputBuffer(index); ((Buffer) buffer).clear();
            // Trims the copy to a multiple of the frame size so no sample frame is split across
            // buffers.
            int count = Math.min(buffer.remaining(), bytes.length - offset), length = count - count % (channels * 2);
            if (length == 0) throw new IOException("Bộ đệm âm thanh quá nhỏ.");
            buffer.put(bytes, offset, length);
            // The timestamp comes from bytes already queued: after 176,400 bytes it is
            // 176400*1,000,000/176400 = 1,000,000 µs.
            long pts = pcmBytes * 1_000_000 / (sampleRate * (channels * 2));
            codec.queueInputBuffer(index, 0, length, pts, 0); pcmBytes += length; offset += length; drain(false);
        }
    }

    /**
     * The end-of-stream timestamp equals the duration of all queued PCM.
     */
    void endAudio() throws Exception { finishCodec(pcmBytes * 1_000_000 / (sampleRate * channels * 2)); }

    private void finishCodec(long pts) throws Exception {
        // Queues an empty end-of-stream buffer, then drains in blocking mode until that flag comes
        // out.
        int index = input(); codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM); drain(true);
        codec.stop(); codec.release(); codec = null;
        // The muxer was started only if the encoder ever reported a format.
        if (muxStarted) muxer.stop();
        muxer.release(); muxer = null; muxStarted = false; track = -1;
    }

    /**
     * Without eof it returns as soon as no output is ready; with eof it polls every 10 ms until
     * the end-of-stream buffer, failing after 15 seconds.
     */
    private void drain(boolean eof) throws Exception {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, eof ? 10_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eof) return;
                if (System.nanoTime() > deadline) throw new IOException("Hết thời gian hoàn tất mã hóa.");
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The single track can only be added before the muxer starts, so a second format
                // change is rejected.
                if (muxStarted) throw new IOException("Định dạng mã hóa thay đổi.");
                track = muxer.addTrack(codec.getOutputFormat()); muxer.start(); muxStarted = true;
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Codec-config buffers are not written as samples, since the format given to
                // addTrack carries that data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0) {
                    if (!muxStarted) throw new IOException("Chưa nhận định dạng mã hóa.");
                    ((Buffer) buffer).position(info.offset); ((Buffer) buffer).limit(info.offset + info.size); muxer.writeSampleData(track, buffer, info);
                }
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(index, false); if (end) return;
            }
        }
    }

    File finish() throws Exception {
        // Requires that no encoder is still open and that the video file exists.
        if (codec != null || video == null || !video.exists()) throw new IOException("Video chưa hoàn tất.");
        // Clearing the field hands the file to the caller so a later cancel will not delete it.
        if (audio == null) { File out = video; video = null; return out; }
        File merged = File.createTempFile("export-", ".tmp", directory);
        MediaExtractor videoExtractor = new MediaExtractor(), audioExtractor = new MediaExtractor();
        MediaMuxer out = null; boolean started = false;
        try {
            videoExtractor.setDataSource(video.getAbsolutePath()); audioExtractor.setDataSource(audio.getAbsolutePath());
            // Each temporary file must hold exactly one track.
            if (videoExtractor.getTrackCount() != 1 || audioExtractor.getTrackCount() != 1) throw new IOException("Thiếu luồng video hoặc âm thanh.");
            out = new MediaMuxer(merged.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = out.addTrack(videoExtractor.getTrackFormat(0)), audioTrack = out.addTrack(audioExtractor.getTrackFormat(0));
            videoExtractor.selectTrack(0); audioExtractor.selectTrack(0); out.start(); started = true;
            // One compressed sample must fit in this 4 MiB buffer.
            ByteBuffer sample = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Interleave both tracks by taking the earliest pending sample
            while (videoExtractor.getSampleTime() >= 0 || audioExtractor.getSampleTime() >= 0) {
                // A finished extractor reports -1; on equal timestamps video goes first.
                boolean useVideo = videoExtractor.getSampleTime() >= 0 &&
                        (audioExtractor.getSampleTime() < 0 || videoExtractor.getSampleTime() <= audioExtractor.getSampleTime());
                MediaExtractor current = useVideo ? videoExtractor : audioExtractor;
                ((Buffer) sample).clear(); int size = current.readSampleData(sample, 0);
                if (size < 0) throw new IOException("Không đọc được gói media.");
                info.set(0, size, current.getSampleTime(), current.getSampleFlags());
                out.writeSampleData(useVideo ? videoTrack : audioTrack, sample, info); current.advance();
            }
            out.stop();
        } catch (Throwable t) {
            videoExtractor.release(); audioExtractor.release();
            if (out != null) { if (started) try { out.stop(); } catch (Exception ignored) {} out.release(); }
            merged.delete();
            if (video != null) video.delete(); if (audio != null) audio.delete();
            video = null; audio = null; throw t;
        }
        videoExtractor.release(); audioExtractor.release(); out.release();
        // After a successful merge only the merged file remains.
        if (video != null) video.delete(); if (audio != null) audio.delete();
        video = null; audio = null; return merged;
    }

    /**
     * Each teardown step swallows its own exceptions so the later steps and file deletions still
     * run.
     */
    void cancel() {
        try { if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); } } catch (Exception ignored) {}
        codec = null;
        try { if (muxer != null) { if (muxStarted) try { muxer.stop(); } catch (Exception ignored) {} muxer.release(); } } catch (Exception ignored) {}
        muxer = null; muxStarted = false; if (video != null) video.delete(); if (audio != null) audio.delete();
        video = null; audio = null; pixels = null;
    }
}
