/*
 * Stand-in for the device's SigningInfo: the real class, with none of its methods replaced.
 * Robolectric's own shadow answers every SigningInfo from fields only its tests set, so the
 * certificates the package manager reads from an archive would be lost. Registered in
 * robolectric.properties, which puts it in place of Robolectric's.
 */
package device;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
