/*
 * Keeps CardFragments in the order added and serves them to the pager by position. Fragments must
 * be added before the pager asks for them, and the count follows the public list, which callers
 * may also change directly.
 */
package de.garvatia.gtk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.garvatia.gtk.fragment.CardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Activity screens that contain multiple
 * {@link android.support.v4.app.Fragment}s
 */
public final class TabPagerAdapter extends FragmentStatePagerAdapter {
    public List<CardFragment> fragments;

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
		fragments = new ArrayList<>();
	}

	public void addFragment(CardFragment fragment) {
		// Guards against the public list having been set to null; the fragment is then dropped.
		if (fragments != null) {
			fragments.add(fragment);
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		if (fragments != null) {
			return fragments.size();
		}

		return 0;
	}

}
