/*
 * Intercepts the app's multipart upload with a local HttpServer that AppDriver.through sets as the
 * app's route. For requests to uploadImageBase64.php, the handler splits the body at the boundary
 * named in Content-Type. It records each part by name with its file name, content type and
 * content, and answers every request with a success JSON. Tests call MediaUploader.uploadImage or
 * uploadVideo, wait in upload() for the first recorded multipart body, and check each field and
 * media part.
 */
package no.bridadex.gobi.manager.upload;

import static no.bridadex.gobi.gui.main.fragment.SendFlow.assertClose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.gui.main.fragment.SendFlow;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.sdk.camerascreen.HostCamera;
import no.bridadex.gobi.util.encoding.Base64Encoder;
import no.bridadex.gobi.util.zip.ZipUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rx.Observable;

/** The multipart upload as it leaves the app: which parts carry the media and each field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPartsTest {

    /**
     * NAME needs "; " before name=, so it does not match inside filename="..."; TYPE reads up to
     * the carriage return that ends the header line.
     */
    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\""),
            TYPE = Pattern.compile("Content-Type: ([^\r]*)");

    /**
     * The server thread fills the list and the test thread reads it, so both lock on it.
     */
    private final List<Map<String, String[]>> uploads = new ArrayList<>();
    private HttpServer proxy;

    /** Each part by name: {file name, content type, content (ISO-8859-1 bytes)}. */
    @Before
    public void recordUploadsAsAProxyWould() throws IOException {
        AppDriver.api();
        // Port 0 lets the system pick a free port; getAddress().getPort() reports the one chosen.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // The app's other requests (the application's own start-up calls) pass through too.
            String type = exchange.getRequestURI().getPath().endsWith("uploadImageBase64.php")
                    ? exchange.getRequestHeaders().getFirst("Content-Type") : "boundary=none";
            // ISO-8859-1 maps every byte to one char, so binary content survives and bytes()
            // restores it exactly.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String[]> parts = new HashMap<>();
            // The boundary is the text after "boundary=", which is 9 characters long;
            // "multipart/form-data; boundary=xyz", for example, splits on "\r\n--xyz".
            for (String part : body.split("\r\n--" + type.substring(type.indexOf("boundary=") + 9))) {
                // A blank line separates a part's headers from its content; +4 skips that line's
                // CRLFCRLF.
                int split = part.indexOf("\r\n\r\n");
                String head = split < 0 ? "" : part.substring(0, split);
                // Chunks without a name header, such as the closing "--", are skipped.
                if (NAME.matcher(head).find()) {
                    // Plain fields have no filename or Content-Type, so find leaves those two
                    // slots null.
                    parts.put(find(NAME, head), new String[] {find(FILE, head), find(TYPE, head), part.substring(split + 4)});
                }
            }
            byte[] answer = "{\"status\":\"success\",\"image\":\"m1.jpg\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            synchronized (uploads) {
                // Only requests that yielded parts are recorded, so upload() waits for a real
                // multipart upload.
                if (!parts.isEmpty()) {
                    uploads.add(parts);
                }
            }
        });
        proxy.start();
        AppDriver.through(proxy.getAddress().getPort());
    }

    @After
    public void stop() {
        AppDriver.networkUp();
        // stop(0) closes the server without waiting for running exchanges.
        proxy.stop(0);
    }

    @Test
    public void aPhotoGoesAsFileJpgWithTheFieldsEncoded() {
        Bitmap photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // A list item without a story is skipped, and adds no comma.
        List<StoryToSendTo> stories = Arrays.asList(null, new StoryToSendTo("alpha", 1, 3), new StoryToSendTo("beta", 1, 1));
        new MediaUploader("anna", "t0k", Observable.just(false))
                .uploadImage(stories, new MetaData("[{\"type\":\"vote\"}]", 2.5f, "Hei på deg", MetaData.CameraPosition.FRONT), photo)
                .subscribe();
        Map<String, String[]> parts = upload();

        Base64Encoder base64 = new Base64Encoder();
        // Index 2 of each part is its content; index 0 is the file name and index 1 the content
        // type.
        assertEquals("anna", parts.get("username")[2]);
        assertEquals("t0k", parts.get("token")[2]);
        assertEquals("2.5", parts.get("duration")[2]);
        // Story names are sent Base64-encoded and joined by commas, with no empty slot for the
        // null item.
        assertEquals(base64.encode("alpha") + "," + base64.encode("beta"), parts.get("stories")[2]);
        assertEquals("[{\"type\":\"vote\"}]", parts.get("stickerPayload")[2]);
        assertEquals("0", parts.get("ghostmode")[2]);
        // A FRONT camera gives cposition "1"; the video test sees "0" for BACK.
        assertEquals("1", parts.get("cposition")[2]);
        assertEquals(base64.encode("Hei på deg"), parts.get("overlayTextBase64")[2]);
        assertEquals("file.jpg", parts.get("file")[0]);
        assertEquals("image/jpeg", parts.get("file")[1]);
        assertClose(Color.RED, decode(parts.get("file")[2]).getPixel(20, 30));
        // A photo upload has no thumbnail part.
        assertNull(parts.get("thumbnail"));
    }

    @Test
    public void aVideoGoesAsAZipOfTheClipAndItsOverlayWithAThumbnail() throws IOException {
        File clip = HostCamera.film(File.createTempFile("clip", ".mp4"), "testsrc=size=720x1280:rate=30", 1);
        byte[] frames = Files.readAllBytes(clip.toPath());
        Bitmap overlay = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.YELLOW);
        Bitmap frame = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        new MediaUploader("anna", "t0k", Observable.just(false))
                .uploadVideo(Arrays.asList(new StoryToSendTo("alpha", 1, 3)), new MetaData(null, 4f, null, MetaData.CameraPosition.BACK),
                        new VideoFile(clip.getPath(), overlay, frame))
                .subscribe();
        Map<String, String[]> parts = upload();

        assertEquals("0", parts.get("cposition")[2]);
        // With no overlay text, the overlayTextBase64 part is left out altogether.
        assertNull(parts.get("overlayTextBase64"));
        assertEquals("video.zip", parts.get("file")[0]);
        assertEquals("application/zip", parts.get("file")[1]);
        // unzip returns the extracted video's path as first and the remaining entries as second,
        // here the overlay PNG.
        Pair<String, ArrayList<Pair<String, byte[]>>> zip = ZipUtil.unzip("vid1.mp4", ".mp4", bytes(parts.get("file")[2]));
        assertArrayEquals(frames, Files.readAllBytes(new File(zip.first).toPath()));
        assertEquals("image.png", zip.second.get(0).first);
        assertEquals(Color.YELLOW, BitmapFactory.decodeByteArray(zip.second.get(0).second, 0, zip.second.get(0).second.length).getPixel(5, 5));
        assertEquals("thumbnail.jpg", parts.get("thumbnail")[0]);
        // The thumbnail is a JPEG of the frame bitmap, not of the overlay.
        assertClose(Color.GREEN, decode(parts.get("thumbnail")[2]).getPixel(15, 25));
    }

    private Map<String, String[]> upload() {
        // Idles the app until the proxy has recorded one multipart upload, then returns the first.
        AppDriver.idleUntil(() -> {
            synchronized (uploads) {
                return !uploads.isEmpty();
            }
        });
        return uploads.get(0);
    }

    private static String find(Pattern pattern, String head) {
        Matcher m = pattern.matcher(head);
        // Returns capture group 1 of the first match, or null when the header has no such field.
        return m.find() ? m.group(1) : null;
    }

    private static byte[] bytes(String content) {
        return content.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Bitmap decode(String content) {
        byte[] data = bytes(content);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
