// Stand-in for the device's hardware encoders, which the Robolectric host lacks. Over Robolectric's
// ShadowMediaCodec, an AVC encoder takes a 1920x1080 4:2:0 frame per input buffer, hands that
// buffer out as a planar YUV Image, and passes each queued frame through unchanged as its sample.
package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {
    private static final int FRAME_BYTES = 1920 * 1080 * 3 / 2;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Every AVC encoder here gets 1920x1080 4:2:0 buffers whatever size is configured and
        // copies input to output; a real AVC encoder compresses frames into buffers sized from the
        // configured format.
        if (encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name))
            addEncoder(name, new CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }

    /** MediaCodec's native getImage: Y, then U, then V, each a view into the input buffer. */
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = input ? getBuffer(true, index) : null;
        MediaFormat format = getInputFormat();
        if (buffer == null || !format.getString(MediaFormat.KEY_MIME).startsWith("video/")) return null;
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int luma = width * height;
        Image.Plane[] planes = {plane(buffer, 0, luma, width), plane(buffer, luma, luma / 4, width / 2),
                plane(buffer, luma * 5 / 4, luma / 4, width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
        ByteBuffer view = buffer.duplicate();
        ((Buffer) view).position(offset).limit(offset + size);
        ByteBuffer slice = view.slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return slice; }
        };
    }
}
