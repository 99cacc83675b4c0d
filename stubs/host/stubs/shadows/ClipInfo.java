package stubs.shadows;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stands for the media framework's reading of a clip's container: the duration (movie header "mvhd")
 * and the picture size (track header "tkhd" of the video track) of an MP4 file, which the media
 * shadows below hand to the player and the metadata retriever.
 */
final class ClipInfo {

    final long durationMs;
    final int width;
    final int height;

    private ClipInfo(long durationMs, int width, int height) {
        this.durationMs = durationMs;
        this.width = width;
        this.height = height;
    }

    /** Reads a file path, a file: URI or any URI the content resolver opens; null when it is no readable MP4. */
    static ClipInfo read(Context context, Uri uri) {
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            long[] values = new long[3];
            boxes(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE, values);
            return values[0] > 0 ? new ClipInfo(values[0], (int) values[1], (int) values[2]) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Walks the boxes of one level; values = {duration ms, width, height}. */
    private static void boxes(DataInputStream in, long length, long[] values) throws IOException {
        long done = 0;
        while (done < length) {
            long size;
            try {
                size = in.readInt() & 0xffffffffL;
            } catch (EOFException end) {
                return;
            }
            byte[] type = new byte[4];
            in.readFully(type);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = length - done;
            }
            long body = size - header;
            switch (new String(type, StandardCharsets.US_ASCII)) {
                case "moov":
                case "trak":
                    boxes(in, body, values);
                    break;
                case "mvhd": {
                    ByteBuffer b = read(in, body);
                    boolean v1 = b.get(0) == 1;
                    long timescale = b.getInt(v1 ? 20 : 12) & 0xffffffffL;
                    long duration = v1 ? b.getLong(24) : b.getInt(16) & 0xffffffffL;
                    values[0] = duration * 1000 / timescale;
                    break;
                }
                case "tkhd": {
                    ByteBuffer b = read(in, body);
                    boolean v1 = b.get(0) == 1;
                    int width = b.getInt(v1 ? 88 : 76) >>> 16;
                    int height = b.getInt(v1 ? 92 : 80) >>> 16;
                    if (width > 0 && height > 0) {
                        values[1] = width;
                        values[2] = height;
                    }
                    break;
                }
                default:
                    in.skipNBytes(body);
            }
            done += size;
        }
    }

    private static ByteBuffer read(DataInputStream in, long length) throws IOException {
        byte[] bytes = new byte[(int) length];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes);
    }
}
