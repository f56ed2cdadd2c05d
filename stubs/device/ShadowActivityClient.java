/*
 * Stand-in for the device's side of ActivityClient's picture-in-picture params. Robolectric drops
 * the params an activity hands the system, so the system could never enter PiP on its own when the
 * user leaves the app; this shadow keeps the params each activity last set, which the start reads
 * on `leave`.
 * Registered in robolectric.properties, as the device has it.
 */
package device;

import android.app.ActivityClient;
import android.app.PictureInPictureParams;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = ActivityClient.class, isInAndroidSdk = false)
public class ShadowActivityClient {
    /** The params each activity, by its token, last handed the system. */
    public static final Map<IBinder, PictureInPictureParams> pipParams = new HashMap<>();

    @Implementation
    protected void setPictureInPictureParams(IBinder token, PictureInPictureParams params) {
        pipParams.put(token, params);
    }

    @Resetter
    public static void reset() {
        pipParams.clear();
    }
}
