/*
 * Drives StoryEncoder end to end under Robolectric and reads the finished file back through
 * MediaExtractor. The tests pin the call order the encoder demands: beginVideo, frames, endVideo,
 * then optionally beginAudio, pcm and endAudio, and finish last. They also pin the settings it
 * accepts, its exact error messages, the sample times and bytes written, and that cancel leaves no
 * file behind. Frames go in as Base64 PNG from png(), sound as Base64 raw PCM.
 */
package games.bluearchive.kivotosstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class StoryEncoderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Passes only when the call throws an IOException carrying exactly this message; no exception,
     * or one of another type, fails the test.
     */
    private static void fails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IOException.class, call).getMessage());
    }

    /**
     * 518,400 luma bytes; a 4:2:0 sample is 1.5 times that, 777,600 bytes, with the U plane
     * starting at index FRAME.
     */
    private static final int FRAME = 960 * 540;

    /**
     * A lossless solid-color PNG, Base64-encoded in the form frame() takes.
     */
    private static String png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Begins a 960x540 video and sends a white frame at 0 and a red one at 41,667 µs. */
    private static StoryEncoder twoFrames(File directory) throws Exception {
        StoryEncoder encoder = new StoryEncoder(directory);
        encoder.beginVideo(960, 540, 24, 1_000_000);
        encoder.frame(png(960, 540, Color.WHITE), 0);
        encoder.frame(png(960, 540, Color.RED), 41_667);
        return encoder;
    }

    /**
     * With several tracks selected, the loops below walk their samples together in one sequence.
     */
    private static MediaExtractor open(File file, int... tracks) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        for (int track : tracks) extractor.selectTrack(track);
        return extractor;
    }

    /** Checks the first luma byte, the first U byte and the last V byte of a 960x540 sample. */
    private static void assertYuv(ByteBuffer sample, int y, int u, int v) {
        // Planar layout: Y for FRAME bytes, then a quarter-size U plane, then a quarter-size V
        // plane, so index FRAME * 3 / 2 - 1 is the last V byte.
        assertEquals(FRAME * 3 / 2, sample.remaining());
        assertEquals(y, sample.get(0) & 255);
        assertEquals(u, sample.get(FRAME) & 255);
        assertEquals(v, sample.get(FRAME * 3 / 2 - 1) & 255);
    }

    @Test
    public void exportsVideoWithoutSound() throws Exception {
        StoryEncoder encoder = twoFrames(folder.getRoot());
        encoder.endVideo();
        MediaExtractor extractor = open(encoder.finish(), 0);
        assertEquals(1, extractor.getTrackCount());
        MediaFormat format = extractor.getTrackFormat(0);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(960, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(540, format.getInteger(MediaFormat.KEY_HEIGHT));
        // Twice FRAME leaves room for one 777,600-byte sample.
        ByteBuffer sample = ByteBuffer.allocate(FRAME * 2);
        assertEquals(0, extractor.getSampleTime());
        extractor.readSampleData(sample, 0);
        // White in BT.601 limited range: Y 235, U and V at the neutral 128.
        assertYuv(sample, 235, 128, 128);
        assertTrue(extractor.advance());
        assertEquals(41_667, extractor.getSampleTime());
        extractor.readSampleData(sample, 0);
        // Pure red in BT.601 limited range: Y 82, U 90, V 240.
        assertYuv(sample, 82, 90, 240);
        // Exactly two video samples were written, one per frame.
        assertFalse(extractor.advance());
    }

    @Test
    public void exportsVideoAndSoundInOneFile() throws Exception {
        StoryEncoder encoder = twoFrames(folder.getRoot());
        encoder.endVideo();
        encoder.beginAudio(44100, 2, 96000);
        // Multiplying by 31 makes neighbouring bytes differ, so a lost, repeated or reordered byte
        // changes the comparison at the end.
        byte[] pcm = new byte[12_820];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 31);
        // 8,820 bytes are 50 ms, so the second chunk starts at 50,000 µs.
        encoder.pcm(Base64.getEncoder().encodeToString(Arrays.copyOf(pcm, 8_820)));
        // The remaining 4,000 bytes are 1,000 stereo 16-bit frames.
        encoder.pcm(Base64.getEncoder().encodeToString(Arrays.copyOfRange(pcm, 8_820, pcm.length)));
        encoder.endAudio();
        File file = encoder.finish();
        // After finish only the output file is left; every temporary file is gone.
        assertArrayEquals(new String[] {file.getName()}, folder.getRoot().list());

        MediaExtractor both = open(file, 0, 1);
        assertEquals(2, both.getTrackCount());
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, both.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
        long last = 0;
        int samples = 0;
        // Counts the samples of both tracks and checks that their times never go down.
        for (; both.getSampleTime() >= 0; both.advance(), samples++) {
            assertTrue(both.getSampleTime() >= last);
            last = both.getSampleTime();
        }
        MediaExtractor audio = open(file, 1);
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        ByteBuffer sample = ByteBuffer.allocate(pcm.length);
        boolean secondChunk = false;
        // Each audio sample subtracts one from the count, so what remains is the number of video
        // samples.
        for (; audio.getSampleTime() >= 0; audio.advance(), samples--) {
            secondChunk |= audio.getSampleTime() == 50_000;
            sound.write(sample.array(), 0, audio.readSampleData(sample, 0));
        }
        assertTrue(secondChunk);
        // Concatenated audio samples must equal the PCM sent, so both chunks reach the file byte
        // for byte and in order in this setup.
        assertArrayEquals(pcm, sound.toByteArray());
        assertEquals(2, samples);
    }

    @Test
    public void rejectsBadFramesAndSoundWhileEncoding() throws Exception {
        StoryEncoder encoder = twoFrames(folder.getRoot());
        String white = png(960, 540, Color.WHITE);
        // A 1280x720 frame in a 960x540 video is refused before any timing check.
        fails("Sai kích thước khung hình.", () -> encoder.frame(png(1280, 720, Color.WHITE), 83_334));
        // A time equal to the previous frame's is refused; 180,000,001 is one µs past 180 s.
        fails("Khung hình không hợp lệ.", () -> encoder.frame(white, 41_667));
        fails("Khung hình không hợp lệ.", () -> encoder.frame(white, 180_000_001));
        encoder.endVideo();
        encoder.beginAudio(44100, 2, 96000);
        // 42 chunks of 748,800 bytes fit in 180 s (31,752,000 bytes); a 43rd does not.
        String chunk = Base64.getEncoder().encodeToString(new byte[748_800]);
        // 42 × 748,800 = 31,449,600 bytes fit; a 43rd chunk brings the total to 32,198,400.
        for (int i = 0; i < 42; i++) encoder.pcm(chunk);
        fails("Âm thanh vượt giới hạn.", () -> encoder.pcm(chunk));
        // After cancel the same encoder starts over with beginVideo.
        encoder.cancel();

        // An AAC encoder whose buffers hold 2 bytes, so a single 4-byte PCM frame cannot be
        // queued.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2, 2, (in, out) -> out.put(in)));
        encoder.beginVideo(960, 540, 24, 1_000_000);
        encoder.endVideo();
        encoder.beginAudio(44100, 2, 96000);
        fails("Bộ đệm âm thanh quá nhỏ.", () -> encoder.pcm(Base64.getEncoder().encodeToString(new byte[4])));
        encoder.cancel();
    }

    @Test
    public void cancelDeletesEveryTempFile() throws Exception {
        StoryEncoder encoder = twoFrames(folder.getRoot());
        encoder.cancel();
        // Cancelling during video leaves the folder empty.
        assertEquals(0, folder.getRoot().list().length);
        encoder.beginVideo(960, 540, 24, 1_000_000);
        encoder.endVideo();
        encoder.beginAudio(44100, 2, 96000);
        // Two temporary files exist once audio has begun.
        assertEquals(2, folder.getRoot().list().length);
        encoder.cancel();
        assertEquals(0, folder.getRoot().list().length);
        // After cancel, finish fails as if no video had been made.
        fails("Video chưa hoàn tất.", encoder::finish);
    }

    @Test
    public void rejectsWrongSettingsAndCallsOutOfOrder() throws Exception {
        StoryEncoder encoder = new StoryEncoder(folder.getRoot());
        String video = "Thông số video không hợp lệ.", audio = "Thông số âm thanh không hợp lệ.";
        // Each of these sizes, rates and bitrates is refused while 960x540 at 24 fps and 1,000,000
        // is accepted.
        fails(video, () -> encoder.beginVideo(960, 720, 24, 1_000_000));
        fails(video, () -> encoder.beginVideo(1280, 720, 30, 1_000_000));
        fails(video, () -> encoder.beginVideo(1920, 1080, 24, 499_999));
        fails(video, () -> encoder.beginVideo(1920, 1080, 24, 5_000_001));
        // A frame before beginVideo gets the same message as bad frame data.
        fails("Khung hình không hợp lệ.", () -> encoder.frame("", 0));
        fails("Video chưa hoàn tất.", encoder::finish);
        encoder.beginVideo(960, 540, 24, 1_000_000);
        // Audio cannot begin until the video is ended.
        fails(audio, () -> encoder.beginAudio(44100, 2, 96000));
        fails("Video chưa hoàn tất.", encoder::finish);
        encoder.endVideo();
        // Only 44,100 Hz, 2 channels and 96,000 bit/s are shown to be accepted.
        fails(audio, () -> encoder.beginAudio(48000, 2, 96000));
        fails(audio, () -> encoder.beginAudio(44100, 1, 96000));
        fails(audio, () -> encoder.beginAudio(44100, 2, 128000));
        encoder.beginAudio(44100, 2, 96000);
        // A frame after endVideo is refused.
        fails("Khung hình không hợp lệ.", () -> encoder.frame("", 0));
        // 6 bytes are not whole 4-byte frames and are refused with the limit message.
        fails("Âm thanh vượt giới hạn.", () -> encoder.pcm(Base64.getEncoder().encodeToString(new byte[6])));
        fails("Video chưa hoàn tất.", encoder::finish);
        encoder.cancel();
    }
}
