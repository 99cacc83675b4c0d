package de.garvatia.gtk.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base for swipe cards. Each subclass handles clicks on its own card view through onClick.
 */
public abstract class CardFragment extends Fragment implements View.OnClickListener {

	// child classes are responsible for implementation
}
