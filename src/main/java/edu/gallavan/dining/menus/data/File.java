/*
 * Downloads an HTTP response body fully into memory through a synchronous OkHttp call with
 * Firebase Performance monitoring, keeping the raw bytes and the Content-Type header. The media
 * type and charset are parsed from that header when asked for. toString decodes the bytes with the
 * parsed charset, or with the platform default when there is none.
 */
package edu.gallavan.dining.menus.data;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class File {
    /**
     * Takes everything before the first semicolon; because it may match an empty string, find
     * always succeeds and getMediaType returns "" for an empty header.
     */
    private static final Pattern mediaTypePattern = Pattern.compile("^[^;]*");
    /**
     * Matches only a lowercase charset parameter, optionally quoted; for "text/html;
     * charset=UTF-8" the group is UTF-8, while the media type is text/html.
     */
    private static final Pattern charsetPattern = Pattern.compile("charset=[\"']?([a-z0-9A-Z-]+)");
    public byte[] data;
    private String contentTypeHeader;

    /**
     * Blocks until the whole body is read; a null body throws NullPointerException and I/O errors
     * propagate to the caller.
     */
    File(Call call) throws IOException {
        Response response = FirebasePerfOkHttpClient.execute(call);
        ResponseBody body = response.body();
        InputStream is = Objects.requireNonNull(body).byteStream();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        // Closing the stream also releases the response, whether or not the read completes.
        try {
            while ((nRead = is.read(data)) != -1)
                buffer.write(data, 0, nRead);
        } finally {
            is.close();
        }
        buffer.flush();
        buffer.close();

        // A response without the header reads as an empty media type with no charset.
        contentTypeHeader = response.header("Content-Type", "");
        this.data = buffer.toByteArray();
    }

    public String getMediaType() {
        Matcher matcher = mediaTypePattern.matcher(contentTypeHeader);
        if (matcher.find())
            return matcher.toMatchResult().group();

        return null;
    }

    public Charset getCharset() {
        Matcher matcher = charsetPattern.matcher(contentTypeHeader);
        // Charset.forName throws if the named charset is not supported.
        if (matcher.find())
            return Charset.forName(matcher.toMatchResult().group(1));

        return null;
    }

    @Override
    public String toString() {
        final Charset charset = getCharset();
        if (charset == null)
            return new String(data);

        return new String(data, charset);
    }
}
