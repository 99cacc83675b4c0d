package de.garvatia.gtk;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.porsche.cn.goodtoknow.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartFetchesTheCatalogueAndOpensTheMainScreenWithItsTabs() throws Exception {
        assertTrue(GTKApp.isFirstStart());
        assertNotNull(GTKApp.Fonts.regularTypeface);

        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(3000);

        MCPActivity main = startNext(MCPActivity.class);
        settle(1000);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertTrue(tabs.getTabCount() >= 3);
        assertEquals(1, app().getContentManager().getPackageList().size());
    }
}
