package arz.shopiechopie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: MainActivity launched as the launcher launches it, over the stand-ins, and a
 * picture of its window, once English and a name are chosen, saved as target/main-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchApp {

    /**
     * The qualifiers fix the window at 411x891 dp, which sets the picture's size.
     */
    @Test
    public void launch() throws Exception {
        MainActivity activity = AppHarness.launch();
        // the first launch asks for a language and a name
        AppHarness.tap(activity.findViewById(R.id.langlist), 0);
        ((EditText) activity.findViewById(R.id.idname)).setText("Guest");
        activity.findViewById(R.id.useridok).performClick();
        AppHarness.idle();
        // Width and height are only set once the window is laid out, which the idle above ensures.
        // createBitmap rejects zero sizes.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so target/ must already exist there.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
