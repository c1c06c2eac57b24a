package okhttp3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

/**
 * A request body: a media type, an optional byte count and a writer. The factories capture their
 * arguments as given; a byte array is not copied, so later changes to it change what is sent.
 */
public abstract class ab {
    /** Returns the media type of this body. */
    @Nullable public abstract v a();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #a(c.d_2)},
     * or -1 if that count is unknown.
     */
    public long b() throws IOException {
        return -1;
    }

    /** Writes the content of this body to {@code sink}. */
    public abstract void a(c.d_2 sink) throws IOException;

    /**
     * Returns a new body that transmits {@code content}. If {@code mediaType} is non-null
     * and lacks a charset, this will use UTF-8.
     */
    public static ab a(@Nullable v mediaType, String content) {
        Charset charset = okhttp3.internal.c_2.e;
        if (mediaType != null) {
            // When the media type names no charset, UTF-8 is used and added to the type so the
            // type and the bytes agree. For example, "text/plain" becomes "text/plain;
            // charset=utf-8".
            charset = mediaType.b();
            if (charset == null) {
                charset = okhttp3.internal.c_2.e;
                mediaType = v.b(mediaType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return a(mediaType, bytes);
    }

    /** Returns a new body that transmits {@code content}. */
    public static ab a(@Nullable final v mediaType, final c.f content) {
        return new ab() {
            @Override @Nullable public v a() {
                return mediaType;
            }

            @Override public long b() throws IOException {
                return content.g();
            }

            @Override public void a(c.d_2 sink) throws IOException {
                sink.b(content);
            }
        };
    }

    /** Returns a new body that transmits {@code content}. */
    public static ab a(@Nullable v mediaType, byte[] content) {
        // A null array throws NullPointerException here, on content.length.
        return a(mediaType, content, 0, content.length);
    }

    /** Returns a new body that transmits {@code content}. */
    public static ab a(@Nullable final v mediaType, final byte[] content,
                       final int offset, final int byteCount) {
        if (content == null) throw new NullPointerException("content == null");
        okhttp3.internal.c_2.a(content.length, offset, byteCount);
        return new ab() {
            @Override @Nullable public v a() {
                return mediaType;
            }

            @Override public long b() {
                // Only the slice is counted. For a 10-byte array with offset 2 and byteCount 5,
                // the body is the 5 bytes at indices 2 to 6.
                return byteCount;
            }

            @Override public void a(c.d_2 sink) throws IOException {
                sink.c(content, offset, byteCount);
            }
        };
    }

    /** Returns a new body that transmits the content of {@code file}. */
    public static ab a(@Nullable final v mediaType, final File file) {
        if (file == null) throw new NullPointerException("content == null");

        return new ab() {
            @Override @Nullable public v a() {
                return mediaType;
            }

            @Override public long b() {
                // Read on every call, so it follows changes to the file. java.io.File returns 0
                // for a missing file.
                return file.length();
            }

            // The file is opened again on each write, so the body can be written more than once.
            // The finally block closes it even when copying fails.
            @Override public void a(c.d_2 sink) throws IOException {
                c.s source = null;
                try {
                    source = c.l.a(file);
                    sink.a(source);
                } finally {
                    okhttp3.internal.c_2.a(source);
                }
            }
        };
    }
}
