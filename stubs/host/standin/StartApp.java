package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.draritro.mlbench.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app, as a phone and its launcher do it: places the app's OBB
 * where the store puts it, starts MainActivity under Robolectric, idles the main looper, prints the
 * log and saves the screen to target/start.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        placeObb();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(activity, new File("target/start.png"));
    }

    /** Where the store puts the app's OBB: main.VERSIONCODE.PACKAGE.obb in the app's OBB folder. */
    public static File obbFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        return new File(app.getObbDir(), "main." + versionCode + "." + app.getPackageName() + ".obb");
    }

    /** Puts the OBB (src/main/obb) in its place. */
    public static void placeObb() throws Exception {
        File obb = obbFile();
        obb.getParentFile().mkdirs();
        Files.deleteIfExists(obb.toPath());
        Files.createSymbolicLink(obb.toPath(), new File("src/main/obb").getAbsoluteFile().toPath());
    }

    /** Renders the activity's window to a PNG file. */
    public static void saveScreen(Activity activity, File png) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
