// Stand-in for the platform's MP4 muxer, which the Robolectric host lacks. In place of MP4 it
// writes a plain record file: per track, its index and the format keys and values that addTrack
// hands to the native side; per sample, its track, time, flags and bytes. StandInMediaExtractor
// reads it back.
package standin;

import android.media.MediaMuxer;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class StandInMediaMuxer extends ShadowMediaMuxer {
    private static final Map<Long, DataOutputStream> records = new ConcurrentHashMap<>();
    @RealObject private MediaMuxer realMuxer;

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long nativeObject = ReflectionHelpers.getField(realMuxer, "mNativeObject");
        // The record file takes the place of the MP4 output at the same path and stays open, keyed
        // by the native handle, until nativeStop closes it.
        records.put(nativeObject, new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path))));
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        DataOutputStream out = records.get(nativeObject);
        try {
            out.writeByte('T'); out.writeInt(track); out.writeInt(keys.length);
            for (int i = 0; i < keys.length; i++) {
                out.writeUTF(keys[i]);
                Object value = values[i];
                // Values of any type other than Integer, Long, Float or ByteBuffer are stored as
                // their String.valueOf text, so readValue hands them back as strings, not in their
                // original type.
                if (value instanceof Integer) { out.writeByte('I'); out.writeInt((Integer) value); }
                else if (value instanceof Long) { out.writeByte('L'); out.writeLong((Long) value); }
                else if (value instanceof Float) { out.writeByte('F'); out.writeFloat((Float) value); }
                else if (value instanceof ByteBuffer) { out.writeByte('B'); ByteBuffer bytes = (ByteBuffer) value; writeBytes(out, bytes, bytes.position(), bytes.remaining()); }
                else { out.writeByte('S'); out.writeUTF(String.valueOf(value)); }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        DataOutputStream out = records.get(nativeObject);
        try {
            out.writeByte('S'); out.writeInt(track); out.writeLong(timeUs); out.writeInt(flags);
            writeBytes(out, buffer, offset, size);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        try {
            records.remove(nativeObject).close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaMuxer.nativeStop(nativeObject);
    }

    private static void writeBytes(DataOutputStream out, ByteBuffer buffer, int offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        buffer.get(offset, bytes);
        out.writeInt(size); out.write(bytes);
    }

    /** Reads back one format value as written by nativeAddTrack. */
    static Object readValue(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 'I': return in.readInt();
            case 'L': return in.readLong();
            case 'F': return in.readFloat();
            case 'B': return ByteBuffer.wrap(readBytes(in));
            default: return in.readUTF();
        }
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
