package games.bluearchive.kivotosstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryEncoderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static void fails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IOException.class, call).getMessage());
    }

    @Test
    public void cancelDeletesEveryTempFile() throws Exception {
        StoryEncoder encoder = new StoryEncoder(folder.getRoot());
        encoder.beginVideo(960, 540, 24, 1_000_000);
        encoder.cancel();
        assertEquals(0, folder.getRoot().list().length);
        encoder.beginVideo(960, 540, 24, 1_000_000);
        encoder.endVideo();
        encoder.beginAudio(44100, 2, 96000);
        assertEquals(2, folder.getRoot().list().length);
        encoder.cancel();
        assertEquals(0, folder.getRoot().list().length);
        fails("Video chưa hoàn tất.", encoder::finish);
    }

    @Test
    public void rejectsWrongSettingsAndCallsOutOfOrder() throws Exception {
        StoryEncoder encoder = new StoryEncoder(folder.getRoot());
        String video = "Thông số video không hợp lệ.", audio = "Thông số âm thanh không hợp lệ.";
        fails(video, () -> encoder.beginVideo(960, 720, 24, 1_000_000));
        fails(video, () -> encoder.beginVideo(1280, 720, 30, 1_000_000));
        fails(video, () -> encoder.beginVideo(1920, 1080, 24, 499_999));
        fails(video, () -> encoder.beginVideo(1920, 1080, 24, 5_000_001));
        fails("Khung hình không hợp lệ.", () -> encoder.frame("", 0));
        fails("Video chưa hoàn tất.", encoder::finish);
        encoder.beginVideo(960, 540, 24, 1_000_000);
        fails(audio, () -> encoder.beginAudio(44100, 2, 96000));
        fails("Video chưa hoàn tất.", encoder::finish);
        encoder.endVideo();
        fails(audio, () -> encoder.beginAudio(48000, 2, 96000));
        fails(audio, () -> encoder.beginAudio(44100, 1, 96000));
        fails(audio, () -> encoder.beginAudio(44100, 2, 128000));
        encoder.beginAudio(44100, 2, 96000);
        fails("Khung hình không hợp lệ.", () -> encoder.frame("", 0));
        fails("Âm thanh vượt giới hạn.", () -> encoder.pcm(Base64.getEncoder().encodeToString(new byte[6])));
        fails("Video chưa hoàn tất.", encoder::finish);
        encoder.cancel();
    }
}
