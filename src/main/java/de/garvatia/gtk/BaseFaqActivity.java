/*
 * Abstract base for FAQ screens: on every resume it sets the action bar title to the FAQ string
 * and turns off the back control.
 */
package de.garvatia.gtk;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;

public abstract class BaseFaqActivity extends BaseActivity {

    @Override
    public void onResume() {
        try {
            super.onResume();
            actionBarHelper.setTitle(getResources().getString(R.string.faq));
            actionBarHelper.setBackEnabled(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
