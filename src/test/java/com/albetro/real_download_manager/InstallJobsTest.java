/*
 * Exercises the install channel: prepareApk checks an APK given by path or URI against the
 * installed app's signer and returns its package name, version code, version name and the path of
 * a cached copy, or null when the APK is refused. installApk, canInstallPackages and
 * openInstallSettings are checked by the activities they start and the replies they send. Tests
 * build APKs in a temporary folder with Start.makeApk and run the "signer release" step before
 * preparing, since prepareApk answers null while no signer is known.
 */
package com.albetro.real_download_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.albetro.real_download_manager.example.Start;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {
    private static final String PACKAGE = "com.albetro.real_download_manager";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh app and the
     * registered signer does not carry over.
     */
    private final Start app = Start.launch();

    /**
     * The key is "path" or "uri", and the reply value is returned. A null value or size is put
     * into the map as is, which is how the no-path and no-size cases are sent.
     */
    private Object prepare(String key, Object value, Object expectedSize) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        args.put("expectedSize", expectedSize);
        return app.call("install", "prepareApk", args).value;
    }

    @Test
    public void signedUpdateIsPreparedAndHandedToTheInstaller() throws Exception {
        File apk = Start.makeApk(tmp.newFile("update.apk"), PACKAGE, 7, "1.7.0", "release");
        app.step("signer release");
        Map<?, ?> prepared = (Map<?, ?>) prepare("path", apk.getPath(), (int) apk.length());
        // versionCode comes back as a Long (7L) although makeApk was given an int, so the map
        // comparison needs the L suffix.
        File cached = new File(app.app.getCacheDir(), "rdm-update.apk");
        assertEquals(Map.of("packageName", PACKAGE, "versionCode", 7L, "versionName", "1.7.0",
            "filePath", cached.getAbsolutePath()), prepared);

        // The installer gets a content URI from the app's file provider under the updates path,
        // not the file path, and the package-archive MIME type.
        Uri content = Uri.parse("content://" + PACKAGE + ".fileprovider/updates/rdm-update.apk");
        assertEquals(List.of("activity started: action=android.intent.action.VIEW data=" + content
            + " type=application/vnd.android.package-archive", "reply: value {ok=true, error=null}"),
            app.step("call install installApk {\"path\": \"" + prepared.get("filePath") + "\"}"));
        // Reading that content URI back shows that the provider serves the cached copy byte for
        // byte.
        try (InputStream in = app.app.getContentResolver().openInputStream(content)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void updateIsReadFromAUriAndFromTheCacheItself() throws Exception {
        File apk = Start.makeApk(tmp.newFile("update.apk"), PACKAGE, 8, "1.8.0", "release");
        app.step("signer release");
        Map<?, ?> prepared = (Map<?, ?>) prepare("uri", Uri.fromFile(apk).toString(), null);
        assertEquals(8L, prepared.get("versionCode"));
        // Preparing from the cached copy itself also works. An expectedSize of 0 is not treated as
        // a mismatch, although the APK is not empty.
        assertEquals(8L, ((Map<?, ?>) prepare("path", prepared.get("filePath"), 0)).get("versionCode"));
    }

    @Test
    public void updatesThatDoNotFitAreRefused() throws Exception {
        File apk = Start.makeApk(tmp.newFile("update.apk"), PACKAGE, 9, "1.9.0", "release");
        // The installed app's certificate is not known yet.
        assertNull(prepare("path", apk.getPath(), null));
        app.step("signer release");
        // Each call below is refused with null: no path, a missing file by path or by URI, a size
        // one byte above the real length, a file that is not an archive, and an APK from another
        // signer.
        assertNull(prepare("path", null, null));
        assertNull(prepare("path", tmp.getRoot() + "/missing.apk", null));
        assertNull(prepare("uri", Uri.fromFile(new File(tmp.getRoot(), "missing.apk")).toString(), null));
        assertNull(prepare("path", apk.getPath(), apk.length() + 1));
        File text = tmp.newFile("text.apk");
        Files.writeString(text.toPath(), "not an archive");
        assertNull(prepare("path", text.getPath(), null));
        // Same package and version as the good APK, so only the signer differs.
        File stranger = Start.makeApk(tmp.newFile("stranger.apk"), PACKAGE, 9, "1.9.0", "stranger");
        assertNull(prepare("path", stranger.getPath(), null));
    }

    @Test
    public void installErrorsAndSettingsAreAnswered() throws Exception {
        // installApk reports failures inside its value as ok=false with a message, not as an error
        // reply. A blank path counts as no path.
        assertEquals(Map.of("ok", false, "error", "no APK path given"),
            app.call("install", "installApk", Map.of("path", " ")).value);
        assertEquals(Map.of("ok", false, "error", "prepared APK file is missing: /none.apk"),
            app.call("install", "installApk", Map.of("path", "/none.apk")).value);
        assertEquals(List.of("reply: value false"), app.step("call install canInstallPackages"));
        // canInstallPackages follows the package manager: false at first, true once the shadow
        // allows package installs.
        shadowOf(app.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, app.call("install", "canInstallPackages", null).value);
        assertEquals(List.of("activity started: action=android.settings.MANAGE_UNKNOWN_APP_SOURCES data=package:"
            + PACKAGE + " type=null", "reply: value true"), app.step("call install openInstallSettings"));
    }
}
