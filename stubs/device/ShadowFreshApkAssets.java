/*
 * Stand-in for the device's reading of an app archive's resources. Robolectric keeps one parsed
 * archive per path, so a file replaced under the same path would still be read as the first one;
 * the device reads each archive afresh. The framework's own resources, and system, shared-library
 * and overlay archives, still come from Robolectric's cache. Registered in robolectric.properties,
 * which puts it in place of Robolectric's shadow.
 */
package device;

import android.content.res.ApkAssets;

import java.io.IOException;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.CppApkAssets;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowArscApkAssets9;

@Implements(value = ApkAssets.class, isInAndroidSdk = false)
public class ShadowFreshApkAssets extends ShadowArscApkAssets9 {
    /** ApkAssets.PROPERTY_OVERLAY, which the framework keeps private. */
    private static final int PROPERTY_OVERLAY = 1 << 3;

    @Implementation
    protected static long nativeLoad(int format, String path, int flags,
                                     @ClassName("android.content.res.loader.AssetsProvider") Object assets)
            throws IOException {
        if ((flags & (ApkAssets.PROPERTY_SYSTEM | ApkAssets.PROPERTY_DYNAMIC | PROPERTY_OVERLAY)) != 0) {
            return ShadowArscApkAssets9.nativeLoad(format, path, flags, assets);
        }
        CppApkAssets read = CppApkAssets.Load(path, false);
        if (read == null) throw new IOException("Failed to load asset path " + path);
        return Registries.NATIVE_APK_ASSETS_REGISTRY.register(read);
    }
}
