/*
 * Stand-in for the device's native ZIP reading behind android.util.jar.StrictJarFile, which the
 * package manager uses to read an APK's v1 (JAR) signature. Robolectric leaves those natives empty,
 * so no archive's signing certificates could be read; this shadow serves them from java.util.zip
 * over the real file, and StrictJarFile's own verifier still checks every digest and signature.
 * Registered in robolectric.properties, as the device has it.
 */
package device;

import android.util.jar.StrictJarFile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = StrictJarFile.class, isInAndroidSdk = false)
public class ShadowStrictJarFile {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, ZipFile> files = new ConcurrentHashMap<>();
    private static final Map<Long, Iterator<? extends ZipEntry>> iterations = new ConcurrentHashMap<>();

    @RealObject private StrictJarFile real;

    @Implementation
    protected static long nativeOpenJarFile(String name, int fd) throws IOException {
        long handle = handles.incrementAndGet();
        files.put(handle, new ZipFile(name));
        return handle;
    }

    @Implementation
    protected static long nativeStartIteration(long handle, String prefix) {
        List<ZipEntry> entries = new ArrayList<>();
        for (ZipEntry e : Collections.list(files.get(handle).entries())) {
            if (prefix == null || e.getName().startsWith(prefix)) entries.add(e);
        }
        long iteration = handles.incrementAndGet();
        iterations.put(iteration, entries.iterator());
        return iteration;
    }

    @Implementation
    protected static ZipEntry nativeNextEntry(long iteration) {
        Iterator<? extends ZipEntry> it = iterations.get(iteration);
        if (it.hasNext()) return it.next();
        iterations.remove(iteration);
        return null;
    }

    @Implementation
    protected static ZipEntry nativeFindEntry(long handle, String name) {
        return files.get(handle).getEntry(name);
    }

    @Implementation
    protected static void nativeClose(long handle) throws IOException {
        ZipFile file = files.remove(handle);
        if (file != null) file.close();
    }

    /** The entry's uncompressed bytes; the device reads them at the entry's offset in the file. */
    @Implementation
    protected InputStream getZipInputStream(ZipEntry entry) throws Exception {
        Field handle = StrictJarFile.class.getDeclaredField("nativeHandle");
        handle.setAccessible(true);
        return files.get(handle.getLong(real)).getInputStream(entry);
    }
}
