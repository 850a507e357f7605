// Stand-in for the platform's MP4 extractor, which the Robolectric host lacks: MediaExtractor's
// native side reads back the record file that StandInMediaMuxer writes, giving the samples of the
// selected tracks in the order they were written.
package standin;

import android.media.MediaExtractor;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    private record Sample(int track, long timeUs, int flags, byte[] bytes) {}

    private final List<Map<String, Object>> tracks = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int next;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            for (int tag = in.read(); tag != -1; tag = in.read()) {
                int track = in.readInt();
                if (tag == 'T') {
                    Map<String, Object> format = new HashMap<>();
                    // Formats come back with exactly the keys and values the muxer was handed,
                    // whereas MediaExtractor reports what it parses from the container, which can
                    // differ.
                    for (int keys = in.readInt(); keys > 0; keys--) format.put(in.readUTF(), StandInMediaMuxer.readValue(in));
                    tracks.add(format);
                } else {
                    samples.add(new Sample(track, in.readLong(), in.readInt(), StandInMediaMuxer.readBytes(in)));
                }
            }
        }
    }

    @Implementation
    protected int getTrackCount() { return tracks.size(); }

    @Implementation
    protected Map<String, Object> getTrackFormatNative(int index) { return new HashMap<>(tracks.get(index)); }

    @Implementation
    protected void selectTrack(int index) { selected.add(index); }

    /** The next sample of a selected track, or null once there is none. */
    private Sample current() {
        while (next < samples.size() && !selected.contains(samples.get(next).track)) next++;
        return next < samples.size() ? samples.get(next) : null;
    }

    @Implementation
    protected long getSampleTime() { return current() == null ? -1 : current().timeUs; }

    @Implementation
    protected int getSampleFlags() { return current() == null ? -1 : current().flags; }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Sample sample = current();
        if (sample == null) return -1;
        ((Buffer) buffer).clear();
        buffer.put(offset, sample.bytes);
        ((Buffer) buffer).limit(offset + sample.bytes.length).position(offset);
        return sample.bytes.length;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) return false;
        next++;
        return current() != null;
    }
}
