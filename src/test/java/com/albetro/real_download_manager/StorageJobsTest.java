/*
 * Tests the storage channel. It covers device storage totals, picking a directory tree, and
 * listing, writing and reading files in that tree through a documents provider. It also covers
 * picking torrent and backup files. serveDocuments backs the external storage documents authority
 * with a temporary folder, so URIs built from TREE and DOCUMENT reach files in it. Picks are
 * asynchronous: the call returns a pending reply, a second pick of the same kind answers busy, and
 * a scripted result step completes the first.
 */
package com.albetro.real_download_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albetro.real_download_manager.example.Start;

import io.flutter.plugin.common.BinaryMessenger.Reply;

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
public class StorageJobsTest {
    /**
     * Tree URI of the served folder's root. Document URIs under it add root%2F plus the encoded
     * relative path.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/root";
    /**
     * Document URI prefix without the tree part; a file name is appended to it.
     */
    private static final String DOCUMENT = "content://com.android.externalstorage.documents/document/root%2F";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Start app = Start.launch();

    @Test
    public void storageInfoComesFromTheDevicesStorage() {
        Map<?, ?> info = (Map<?, ?>) app.call("storage", "getStorageInfo", null).value;
        // Only bounds are checked, since the real values depend on the machine running the test.
        assertTrue((Long) info.get("totalBytes") > 0);
        assertTrue((Long) info.get("freeBytes") <= (Long) info.get("totalBytes"));
    }

    @Test
    public void pickedTreeIsListedWrittenAndRead() throws Exception {
        File folder = tmp.newFolder("Downloads");
        Files.writeString(new File(folder, "old.txt").toPath(), "old");
        new File(folder, "sub").mkdir();
        app.serveDocuments(folder);
        // This reply stays pending until the result step below delivers the picked tree.
        Reply picked = app.call("storage", "pickDirectory", null);
        assertEquals("busy", app.call("storage", "pickDirectory", null).errorCode);
        app.step("result 4711 ok " + TREE);
        // name is the served folder's display name, here the temporary folder Downloads.
        assertEquals(Map.of("uri", TREE, "name", "Downloads"), picked.value);

        File source = tmp.newFile("a.txt");
        Files.writeString(source.toPath(), "new text");
        new File(folder, "RDM").mkdir();
        Files.writeString(new File(folder, "RDM/a.txt").toPath(), "replaced");
        // relativePath is normalised: the leading slash and the empty segment in // are dropped.
        // The file lands at RDM/x/a.txt, and the missing folder x is created.
        Map<String, Object> save = Map.of("treeUri", TREE, "relativePath", "/RDM//x/a.txt", "sourcePath",
            source.getPath());
        String uri = (String) app.call("storage", "saveToTree", save).value;
        // The returned URI is the document under the tree, with each / of the relative path
        // encoded as %2F.
        assertEquals(TREE + "/document/root%2FRDM%2Fx%2Fa.txt", uri);
        assertEquals("new text", Files.readString(new File(folder, "RDM/x/a.txt").toPath()));
        assertEquals("new text", app.call("storage", "readTreeFileText", Map.of("documentUri", uri)).value);
        // Saving onto an existing file (RDM/a.txt, holding "replaced") overwrites its contents.
        app.call("storage", "saveToTree", Map.of("treeUri", TREE, "relativePath", "RDM/a.txt", "sourcePath",
            source.getPath()));
        assertEquals("new text", Files.readString(new File(folder, "RDM/a.txt").toPath()));

        // The folder holds old.txt, sub and RDM, yet only one entry comes back. Only top-level
        // files are listed, without folders or their contents. size is a Long byte count: 3 for
        // "old".
        List<?> files = (List<?>) app.call("storage", "listTreeFiles", Map.of("treeUri", TREE)).value;
        assertEquals(1, files.size());
        Map<?, ?> old = (Map<?, ?>) files.get(0);
        assertEquals("old.txt", old.get("name"));
        assertEquals(3L, old.get("size"));
    }

    @Test
    public void treeErrorsAreAnswered() throws Exception {
        app.serveDocuments(tmp.newFolder("tree"));
        assertEquals("bad_args", app.call("storage", "listTreeFiles", Map.of()).errorCode);
        assertEquals("bad_args", app.call("storage", "saveToTree", Map.of("treeUri", TREE)).errorCode);
        // All keys are present, but the path made only of slashes, with a source that does not
        // exist, gives save_failed rather than bad_args.
        assertEquals("save_failed", app.call("storage", "saveToTree", Map.of("treeUri", TREE, "relativePath", "//",
            "sourcePath", "/x")).errorCode);
        assertEquals("read_failed", app.call("storage", "readTreeFileText", Map.of("documentUri",
            TREE + "/document/root%2Fmissing.txt")).errorCode);
    }

    @Test
    public void readTextStopsAtOneMebibyte() throws Exception {
        File folder = tmp.newFolder("big");
        // 1048576 + 10 zero bytes come back as exactly 1048576 characters. The read stops at one
        // mebibyte, and each zero byte decodes to one character.
        Files.write(new File(folder, "big.txt").toPath(), new byte[1048576 + 10]);
        app.serveDocuments(folder);
        String text = (String) app.call("storage", "readTreeFileText", Map.of("documentUri", DOCUMENT + "big.txt")).value;
        assertEquals(1048576, text.length());
    }

    @Test
    public void pickedFilesAreReadWithTheirCapsAndOnePickAtATime() throws Exception {
        File folder = tmp.newFolder("files");
        byte[] torrent = "d4:infoe".getBytes();
        Files.write(new File(folder, "a.torrent").toPath(), torrent);
        // One byte over 16 MiB: 16777216 + 1 = 16777217 bytes.
        Files.write(new File(folder, "huge.torrent").toPath(), new byte[16777216 + 1]);
        app.serveDocuments(folder);

        Reply pick = app.call("storage", "pickTorrentFile", null);
        assertEquals("busy", app.call("storage", "pickTorrentFile", null).errorCode);
        app.step("result 4712 ok " + DOCUMENT + "a.torrent");
        assertEquals("a.torrent", ((Map<?, ?>) pick.value).get("name"));
        assertArrayEquals(torrent, (byte[]) ((Map<?, ?>) pick.value).get("bytes"));

        Reply huge = app.call("storage", "pickTorrentFile", null);
        app.step("result 4712 ok " + DOCUMENT + "huge.torrent");
        // The oversized file is refused for a torrent pick with read_failed.
        assertEquals("read_failed", huge.errorCode);

        Reply backup = app.call("storage", "pickBackupFile", null);
        app.step("result 4715 ok " + DOCUMENT + "huge.torrent");
        // The same 16777217-byte file is read whole by a backup pick, so any backup cap lies above
        // the torrent cap.
        assertEquals(16777217, ((byte[]) ((Map<?, ?>) backup.value).get("bytes")).length);

        Reply cancelled = app.call("storage", "pickBackupFile", null);
        // A cancelled pick completes the reply with a null value, not an error.
        app.step("result 4715 cancel");
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
    }
}
