package de.garvatia.gtk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.garvatia.gtk.util.StorageManager;

import org.junit.Test;

import com.porsche.cn.goodtoknow.R;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public class MoviesScratchTest extends AppTestCase {

    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        MCPActivity main = installTestPackage();
        File dir = StorageManager.getInstance().getSubDir(TEST_PACKAGE);
        System.out.println("DIR " + dir + " " + java.util.Arrays.toString(dir.list()));
        System.out.println("MOVIE " + new File(dir, "movie.mp4").length());
        settle(500);
        View btn = main.findViewById(R.id.smallHomeTopLeftBtn);
        System.out.println("BTN " + btn);
        btn.performClick();
        settle(200);
        MovieListAreaActivity list = startNext(MovieListAreaActivity.class);
        settle(500);
        dump(list.getWindow().getDecorView(), "");
    }
}
