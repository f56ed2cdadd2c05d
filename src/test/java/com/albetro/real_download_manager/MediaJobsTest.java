/*
 * Drives the media channel: remuxing, merging and audio extraction into MP4 or M4A, JPEG
 * thumbnails of images and video frames, sharing and opening URIs, and publishing, copying and
 * deleting downloads. Input media are scripted with steps. "track" gives a file a track with a
 * MIME type and sample text. "image" makes a picture of a given size and colour. "frame" gives a
 * video a frame at a time in microseconds and a size. The text written for each track shows, in
 * the output file, which tracks were copied and in what order.
 */
package com.albetro.real_download_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;

import com.albetro.real_download_manager.example.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * MediaStore URI the first published download is expected to get. The share, open, copy and
     * delete checks reuse it.
     */
    private static final String DOWNLOAD = "content://media/external_primary/downloads/1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Start app = Start.launch();

    /**
     * Builds a path in the temporary folder without creating the file, so missing-file cases can
     * use it too.
     */
    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Scripted samples are plain strings, so output files are compared as text.
     */
    private String read(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }

    /** The thumbnail's JPEG size as width x height. */
    private static String jpeg(Object bytes) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding fills outMimeType, outWidth and outHeight without building a
        // bitmap. The MIME type is part of the result, so only a JPEG passes the assertions.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length, o);
        return o.outMimeType + " " + o.outWidth + "x" + o.outHeight;
    }

    @Test
    public void remuxWritesVideoThenAudioSamples() throws Exception {
        // The audio track is registered before the video track, yet the output starts with VIDEO.
        // Video samples are written first whatever the track order in the input.
        app.step("track " + path("clip.webm") + " audio/opus AUDIO");
        app.step("track " + path("clip.webm") + " video/vp9 VIDEO");
        assertEquals(true, app.call("media", "remuxToMp4", Map.of("inputPath", path("clip.webm"),
            "outputPath", path("clip.mp4"))).value);
        assertEquals("VIDEOAUDIO", read(path("clip.mp4")));
        // Audio alone is still remuxed.
        app.step("track " + path("song.ogg") + " audio/vorbis SONG");
        assertEquals(true, app.call("media", "remuxToMp4", Map.of("inputPath", path("song.ogg"),
            "outputPath", path("song.mp4"))).value);
        assertEquals("SONG", read(path("song.mp4")));
    }

    @Test
    public void mergeTakesVideoFromOneFileAndAudioFromTheOther() throws Exception {
        app.step("track " + path("v.mp4") + " video/avc VIDEO");
        app.step("track " + path("a.m4a") + " audio/mp4a-latm AUDIO");
        // Each input gives only its own kind of track: video from videoPath, audio from audioPath.
        assertEquals(true, app.call("media", "mergeAudioVideo", Map.of("videoPath", path("v.mp4"),
            "audioPath", path("a.m4a"), "outputPath", path("out.mp4"))).value);
        assertEquals("VIDEOAUDIO", read(path("out.mp4")));
    }

    @Test
    public void extractAudioCopiesTheAudioTrackAlone() throws Exception {
        app.step("track " + path("clip.mp4") + " video/avc VIDEO");
        app.step("track " + path("clip.mp4") + " audio/mp4a-latm AUDIO");
        // The video track of the same file is dropped, so the M4A holds only the audio samples.
        assertEquals(true, app.call("media", "extractAudioToM4a", Map.of("inputPath", path("clip.mp4"),
            "outputPath", path("clip.m4a"))).value);
        assertEquals("AUDIO", read(path("clip.m4a")));
    }

    @Test
    public void conversionsWithoutTheTracksTheyNeedAnswerFalseAndLeaveNoOutput() throws Exception {
        app.step("track " + path("v.mp4") + " video/avc VIDEO");
        // A stale file already at the output path is gone after the failed extraction, so a
        // failure leaves nothing behind.
        Files.writeString(tmp.newFile("old.m4a").toPath(), "stale");
        assertEquals(false, app.call("media", "extractAudioToM4a", Map.of("inputPath", path("v.mp4"),
            "outputPath", path("old.m4a"))).value);
        assertFalse(new File(path("old.m4a")).exists());
        // Using the video-only file for both inputs leaves the merge with no audio track, so it
        // answers false.
        assertEquals(false, app.call("media", "mergeAudioVideo", Map.of("videoPath", path("v.mp4"),
            "audioPath", path("v.mp4"), "outputPath", path("out.mp4"))).value);
        Files.writeString(tmp.newFile("notes.txt").toPath(), "not media");
        // A text file has no tracks at all, so even a plain remux fails.
        assertEquals(false, app.call("media", "remuxToMp4", Map.of("inputPath", path("notes.txt"),
            "outputPath", path("notes.mp4"))).value);
        assertFalse(new File(path("out.mp4")).exists() || new File(path("notes.mp4")).exists());
        // Each call gives only inputPath, so outputPath (and for merge also videoPath and
        // audioPath) is missing. That is a bad_args error, not a false value.
        for (String method : List.of("remuxToMp4", "extractAudioToM4a", "mergeAudioVideo")) {
            assertEquals("bad_args", app.call("media", method, Map.of("inputPath", path("v.mp4"))).errorCode);
        }
    }

    @Test
    public void imageThumbnailIsASampledDownJpeg() throws Exception {
        // The 1000x600 image comes back as 250x150, each side divided by 4.
        app.step("image " + path("photo.png") + " 1000 600 #c81e1e");
        assertEquals("image/jpeg 250x150", jpeg(app.call("media", "imageThumbnail",
            Map.of("source", path("photo.png"))).value));
        assertEquals("image/jpeg 250x150", jpeg(app.call("media", "imageThumbnail",
            Map.of("source", "file://" + path("photo.png"))).value));
    }

    @Test
    public void videoThumbnailIsTheFrameAtOneSecondAtMost320Wide() throws Exception {
        // The 1920x1080 frame is scaled to width 320 and height 1080 * 320 / 1920 = 180, which
        // keeps the aspect ratio.
        app.step("frame " + path("clip.mp4") + " 1000000 1920 1080 blue");
        assertEquals("image/jpeg 320x180", jpeg(app.call("media", "videoThumbnail",
            Map.of("source", path("clip.mp4"))).value));
        // A 200-wide frame is under the 320 limit and keeps its size, so frames are not scaled up.
        app.step("frame " + path("small.mp4") + " 1000000 200 100 blue");
        assertEquals("image/jpeg 200x100", jpeg(app.call("media", "videoThumbnail",
            Map.of("source", path("small.mp4"))).value));
    }

    @Test
    public void thumbnailsOfUnreadableSourcesAreNull() throws Exception {
        Files.writeString(tmp.newFile("notes.txt").toPath(), "not an image");
        assertNull(app.call("media", "imageThumbnail", Map.of("source", path("notes.txt"))).value);
        assertNull(app.call("media", "imageThumbnail", Map.of("source", path("missing.png"))).value);
        // The only frame is at 5 s (5000000), with none at one second, so the thumbnail is null.
        app.step("frame " + path("late.mp4") + " 5000000 200 100 blue");
        assertNull(app.call("media", "videoThumbnail", Map.of("source", path("late.mp4"))).value);
        // A missing source is an argument error, while an unreadable source gives a null value.
        assertEquals("bad_args", app.call("media", "imageThumbnail", Map.of()).errorCode);
        assertEquals("bad_args", app.call("media", "videoThumbnail", Map.of()).errorCode);
    }

    @Test
    public void shareAndOpenHandTheUriOnWithItsType() throws Exception {
        // shareMedia wraps a SEND intent in a chooser. That intent carries the URI as its stream
        // and the given MIME type.
        assertEquals(List.of("activity started: action=android.intent.action.CHOOSER data=null type=null of "
            + "(action=android.intent.action.SEND data=null type=video/mp4 stream=" + DOWNLOAD + ")",
            "reply: value true"), app.step("call media shareMedia {\"uri\": \"" + DOWNLOAD
            + "\", \"mimeType\": \"video/mp4\"}"));
        assertEquals(List.of("activity started: action=android.intent.action.VIEW data=" + DOWNLOAD + " type=*/*",
            "reply: value true"), app.step("call media openMedia {\"uri\": \"" + DOWNLOAD + "\"}"));
        assertEquals("bad_args", app.call("media", "shareMedia", Map.of()).errorCode);
        assertEquals("bad_args", app.call("media", "openMedia", Map.of()).errorCode);
    }

    @Test
    public void publishedDownloadIsInMediaStoreAndCanBeCopiedAndDeleted() throws Exception {
        Files.writeString(tmp.newFile("clip.mp4").toPath(), "finished bytes");
        Map<String, Object> publish = Map.of("sourcePath", path("clip.mp4"), "fileName", "clip.mp4",
            "mimeType", "video/mp4", "relativePath", "Download/RDM");
        // The reply gives the MediaStore URI and, for display, the relative path joined with the
        // file name. The bytes land under the external storage directory at that path.
        assertEquals(Map.of("uri", DOWNLOAD, "displayPath", "Download/RDM/clip.mp4"),
            app.call("media", "publishDownload", publish).value);
        File published = new File(Environment.getExternalStorageDirectory(), "Download/RDM/clip.mp4");
        assertEquals("finished bytes", read(published.getPath()));

        // The reply is the byte count copied: "finished bytes" is 14 characters. The missing
        // copies folder is created on the way.
        assertEquals(14L, app.call("media", "copyUriToFile", Map.of("uri", DOWNLOAD,
            "destPath", path("copies/clip.mp4"))).value);
        assertEquals("finished bytes", read(path("copies/clip.mp4")));

        assertEquals(true, app.call("media", "deleteMedia", Map.of("uri", DOWNLOAD)).value);
        assertFalse(published.exists());
        // A second delete of the same URI answers false. Copying from the deleted URI then fails
        // with copy_failed and leaves no destination file.
        assertEquals(false, app.call("media", "deleteMedia", Map.of("uri", DOWNLOAD)).value);
        assertEquals("copy_failed", app.call("media", "copyUriToFile", Map.of("uri", DOWNLOAD,
            "destPath", path("again.mp4"))).errorCode);
        assertFalse(new File(path("again.mp4")).exists());
    }

    @Test
    public void publishGoesToTheNamedCollectionAndFailsWithoutTheFile() throws Exception {
        Files.writeString(tmp.newFile("song.mp3").toPath(), "song");
        Map<String, Object> audio = Map.of("sourcePath", path("song.mp3"), "fileName", "song.mp3",
            "mimeType", "audio/mpeg", "collection", "audio", "relativePath", "Music/RDM");
        // With collection "audio", the entry goes to the audio media collection instead of
        // downloads.
        assertEquals("content://media/external_primary/audio/media/1",
            ((Map<?, ?>) app.call("media", "publishDownload", audio).value).get("uri"));
        Map<String, Object> missing = Map.of("sourcePath", path("gone.mp4"), "fileName", "gone.mp4",
            "mimeType", "video/mp4", "relativePath", "Download/RDM");
        // A missing source file is a publish_failed error, but a call with only sourcePath is
        // bad_args.
        assertEquals("publish_failed", app.call("media", "publishDownload", missing).errorCode);
        assertEquals("bad_args", app.call("media", "publishDownload", Map.of("sourcePath", path("song.mp3")))
            .errorCode);
        assertEquals("bad_args", app.call("media", "copyUriToFile", Map.of("uri", DOWNLOAD)).errorCode);
        assertEquals("bad_args", app.call("media", "deleteMedia", Map.of()).errorCode);
    }

    @Test
    public void deletingADocumentGoesThroughItsProvider() throws Exception {
        File folder = tmp.newFolder("tree");
        Files.writeString(new File(folder, "a.txt").toPath(), "a");
        // The folder is served under the external storage documents authority. Document id
        // root/a.txt, encoded as root%2Fa.txt, maps to a.txt inside it.
        app.serveDocuments(folder);
        assertEquals(true, app.call("media", "deleteMedia", Map.of("uri",
            "content://com.android.externalstorage.documents/document/root%2Fa.txt")).value);
        // Only the document is removed; the folder holding it stays.
        assertFalse(new File(folder, "a.txt").exists());
        assertTrue(folder.exists());
    }
}
