/*
 * Checks the storage-permission path of NativeActivityExt under Robolectric: the check follows the
 * app's grant, the request asks for exactly one permission, and each result is passed to the
 * engine as a code that EngineShadow records.
 */
package com.belletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadow.class)
public class PermissionTest {
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void storagePermissionFollowsTheGrantAndItsResultReachesTheEngine() {
        NativeActivityExt activity = EngineShadow.build();
        // No permission is granted at the start.
        assertFalse(activity.nCheckStoragePermission());
        activity.nRequestStoragePermission();
        // The request must ask for the storage permission and nothing else.
        assertArrayEquals(new String[] { STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertTrue(activity.nCheckStoragePermission());

        // Results are mapped to codes: granted becomes 0, denied becomes 1, and denied with a
        // rationale to show becomes 2, in the order the list below expects.
        activity.onRequestPermissionsResult(0, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(0, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(0, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(Arrays.asList("permission 0", "permission 1", "permission 2"), EngineShadow.calls);
    }
}
