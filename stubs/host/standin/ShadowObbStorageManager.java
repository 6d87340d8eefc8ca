package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Stand-in for the OS mounting the app's expansion file (OBB), which Robolectric does not do: an
 * existing .obb path (a folder of the OBB's files, or a link to one) mounts where it lies; any
 * other path fails. As on a device, the listener hears of it later, on the main looper.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private final Set<String> mounted = new HashSet<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        // The app passes the path without its leading '/'.
        final boolean ok = rawPath.endsWith(".obb") && new File("/", rawPath).exists();
        if (ok) mounted.add(rawPath);
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath,
                ok ? OnObbStateChangeListener.MOUNTED : OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT));
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounted.contains(rawPath) ? new File("/", rawPath).getPath() : null;
    }
}
