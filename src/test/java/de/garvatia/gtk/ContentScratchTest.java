package de.garvatia.gtk;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class ContentScratchTest extends AppTestCase {

    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup && !(v instanceof WebView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        MCPActivity main = installTestPackage();
        settle(500);
        main.findViewById(R.id.smallHomeTopRightBtn).performClick();
        ContentAreaActivity area = startNext(ContentAreaActivity.class);
        settle(500);
        ExpandableListView list = area.findViewById(R.id.eclView);
        System.out.println("groups " + list.getExpandableListAdapter().getGroupCount());
        dump(area.getWindow().getDecorView(), "");
        list.expandGroup(0);
        settle(300);
        dump(list, "");
    }
}
