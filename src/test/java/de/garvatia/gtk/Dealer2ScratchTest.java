package de.garvatia.gtk;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.DownloadPackage;

import static org.robolectric.Shadows.shadowOf;

public class Dealer2ScratchTest extends AppTestCase {

    @Test
    public void connectPhone() throws Exception {
        MCPActivity main = installTestPackage();
        settle(2000);
        DownloadPackage car = app().getContentManager().getPackageByName(TEST_PACKAGE);
        System.out.println("SCR connectUrl=" + car.connectUrl + " services=" + (car.connectServices == null ? null : car.connectServices.length));
        System.out.println("SCR pib=" + car.getConnectPibFile() + " exists=" + car.getConnectPibFile().exists());
        System.out.println("SCR hasFaq=" + DownloadPackage.hasFaq());
        View btn = main.findViewById(R.id.smallHomeBottomRightBtn);
        System.out.println("SCR btn=" + btn);
        btn.performClick();
        ConnectServicesPhoneActivity a = startNext(ConnectServicesPhoneActivity.class);
        settle(2000);
        RecyclerView list = a.findViewById(R.id.connectServiceList);
        System.out.println("SCR list count=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount());
    }
}
