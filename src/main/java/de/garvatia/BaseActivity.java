/*
 * Common base for the app's screens. It wraps the support action bar in an ActionBarController,
 * forces landscape on tablets and portrait otherwise, and starts the package and content screens
 * with the extras those screens read. readContent turns a content file path into a title by asking
 * a ContentStore, and falls back to the car selected in the GTKApp application when no store is
 * passed. The lifecycle callbacks clear the orientation flag in AppApplication on pause and set it
 * on resume. Each method catches any Throwable and prints it instead of passing it to the caller.
 */
package de.garvatia;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PackageViewActivity;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.gui.ActionBarController;
import de.garvatia.gtk.model.TreeItem;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null when the activity has no support action bar, so code that uses it must check
     * first.
     */
    public ActionBarController actionBarHelper;

    /**
     * Returns an empty string when no store is available or when any step throws.
     */
    public static String readContent(String contentFile, ContentStore contentRoot, boolean chapterTitle) {
        try {
            if (contentRoot == null) {
                // Requires the application object to be a GTKApp; otherwise the cast throws and
                // the method returns an empty string.
                GTKApp app = (GTKApp) AppApplication.getAppContext();
                contentRoot = app.getSelectedCar();
            }

            if (contentRoot != null) {
                String filename = contentFile;
                // Cuts at the last '#' so that an anchor is dropped; without a '#' the whole name
                // is kept.
                int pos = filename.length();
                int anchor = filename.lastIndexOf('#');
                if (anchor >= 0) {
                    pos = anchor;
                }

                int offset = 0;
                // Strips the root path plus one separator character: root "/data/car" with file
                // "/data/car/ch1/p.html#s" gives offset 10 and the key "ch1/p.html".
                if (filename.startsWith(contentRoot.rootPath)) {
                    offset = contentRoot.rootPath.length() + 1;
                }

                // read chapter title?
                if (chapterTitle) {
                    return contentRoot.getChapterTitleForFile(filename.substring(offset, pos));
                } else {
                    return contentRoot.getTitleForFile(filename.substring(offset, pos));
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return "";
    }

    protected final void applyOrientation() {
        try {
            if (GTKApp.isTablet())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public final void openPackageView(Bundle args) {
        try {
            Intent intent = new Intent(this, PackageViewActivity.class);
            // The bundle travels under the key "data", so PackageViewActivity has to read it with
            // that key.
            intent.putExtra("data", args);
            startActivity(intent);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public final void openContentItem(TreeItem node) {
        try {
            // The node is marked selected before the screen opens, so it stays selected even if
            // starting the activity fails.
            node.setSelected(true);
            openContentView(node.title, node.file);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public void openContentView(String title, String file) {
        try {
            Intent intent;
            // Tablets get the content area screen and phones the single content view; both receive
            // the same two extras.
            if (GTKApp.isTablet()) {
                intent = new Intent(this, ContentAreaActivity.class);
            } else {
                intent = new Intent(this, ContentViewActivity.class);
            }
            intent.putExtra("CONTENT_TITLE", title);
            intent.putExtra("CONTENT_FILE", file);
            startActivity(intent);

        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                actionBarHelper = new ActionBarController(ab);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            // The flag is cleared before super.onPause and set again after super.onResume, so it
            // tracks whether the foreground activity is resumed.
            AppApplication.unlockOrientation();

            super.onPause();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            AppApplication.lockOrientation();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

}
