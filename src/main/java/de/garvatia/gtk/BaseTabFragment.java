/*
 * Supplies the shared base for tab fragments: a default view inflated from the tab_fragment
 * layout, access to the hosting activity's action bar controller, and two callback interfaces for
 * handing back a chosen string. View creation never lets an exception escape. It falls back to a
 * TextView with an error text, and if that also fails, to one showing the exception message.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;

public abstract class BaseTabFragment extends Fragment {

    public BaseTabFragment() {
        super();

    }

    /**
     * Static, so subclasses can only hide it; a call made through this class always gets null.
     */
    public static String getTitle(){
        return null;
    }

    /**
     * Works only while attached to a BaseActivity; any other host makes the cast throw
     * ClassCastException.
     */
    public final de.garvatia.gtk.gui.ActionBarController getGuiController(){
        return ((BaseActivity)this.getActivity()).actionBarHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.tab_fragment, container, false);
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as OutOfMemoryError; the collection
            // request runs before the fallback view is built.
            System.gc();
            e.printStackTrace();
            try {
                Context context = getContext();
                TextView view = new TextView(context);
                view.setText(context.getText(R.string.techErrorOnViewCreate));
                return view;
            } catch (Throwable t) {
                t.printStackTrace();
                TextView view = new TextView(getContext());
                view.setText(e.getMessage());
                return view;
            }
        }
    }


    public interface StringCallback{
        public void onNameChosen(String result);
    }

    public interface StringFlagCallback{
        public void onSelected(String result, boolean logged);
    }
}
