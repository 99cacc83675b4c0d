package de.garvatia.gtk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): Robolectric plays Android's part. It starts the launcher activity that the
 * manifest names, with GTKApp as the application and the stand-in server behind the catalogue's
 * hosts, lets it hand over to the main screen, prints the texts that screen shows and writes its
 * screenshot to target/main-screen.png; then, with the test car downloaded and chosen, the same for
 * Home and its cards (target/home-screen.png). Run with `mvn -q test -Dtest=LaunchRunner`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRunner extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager, as a home screen would get it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        settle(1500);

        show(main, "main-screen.png");

        // a user's next steps: the test car downloaded from the model dialog and chosen; Home shows its cards
        downloadTestPackage();
        // This chooses the downloaded car, as the model dialog would do.
        main.onSelected(TEST_PACKAGE, true);
        settle(1500);
        show(main, "home-screen.png");
    }

    /** Prints the texts the screen shows and writes its screenshot to target/. */
    private static void show(MCPActivity main, String name) throws Exception {
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);
        // The bitmap is as large as the decor view. A width or height of 0 would make createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory. The target directory must exist, or
        // opening the stream fails.
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with its whole subtree, and empty texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
