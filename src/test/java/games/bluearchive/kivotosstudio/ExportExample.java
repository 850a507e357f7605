/*
 * Exports a story by hand: it measures the first image, streams every frame and then the optional
 * PCM into StoryEncoder as Base64, and prints the finished file's path. The encoder needs video
 * closed before audio begins and finish() last. Any IOException on the way cancels the encoder,
 * then the message is printed and the exception rethrown.
 */
package games.bluearchive.kivotosstudio;

import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Exports the frames named in -Dframes=a.png,b.png,... (PNG or JPEG, all of one allowed size) at
 * 24 frames a second, with the raw 16-bit little-endian stereo 44.1 kHz PCM of -Dpcm=FILE if
 * given, and prints the path of the file that finish() returns. Left out of `mvn test` by its name:
 * mvn -q test -Dtest=ExportExample -Dframes=... [-Dpcm=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {
    /** Whole 4-byte frames whose Base64 stays under pcm()'s limit of 1,000,000 characters. */
    private static final int PCM_CHUNK = 748_800;

    @Test
    public void export() throws Exception {
        StoryEncoder encoder = new StoryEncoder(new File("target"));
        try {
            String[] frames = System.getProperty("frames").split(",");
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight without
            // decoding pixels; every other frame must share this size or frame() throws.
            BitmapFactory.decodeFile(frames[0], size);
            encoder.beginVideo(size.outWidth, size.outHeight, 24, 2_000_000);
            // Frame i is timed at i × 1,000,000 / 24 µs in long arithmetic, truncated: frame 1 at
            // 41,666 µs, frame 2 at 83,333 µs.
            for (int i = 0; i < frames.length; i++)
                encoder.frame(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(frames[i]))), i * 1_000_000L / 24);
            encoder.endVideo();
            String pcm = System.getProperty("pcm");
            if (pcm != null) {
                encoder.beginAudio(44100, 2, 96000);
                try (InputStream in = new FileInputStream(pcm)) {
                    // readNBytes returns full chunks until the file runs short, then one short
                    // chunk, then an empty array that ends the loop; an empty file sends no pcm()
                    // call.
                    for (byte[] chunk = in.readNBytes(PCM_CHUNK); chunk.length > 0; chunk = in.readNBytes(PCM_CHUNK))
                        encoder.pcm(Base64.getEncoder().encodeToString(chunk));
                }
                encoder.endAudio();
            }
            System.out.println(encoder.finish().getAbsolutePath());
        } catch (IOException e) {
            encoder.cancel();
            System.out.println(e.getMessage());
            throw e;
        }
    }
}
