/*
 * Supplies a pager with one ImageFragment per ImageRef, in list order, and gives the page
 * indicator an empty title and the launcher icon for every page.
 */
package com.zenrino.vinny.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenrino.vinny.R;
import com.zenrino.vinny.model.ImageRef;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageFragmentAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter{

	private List <ImageRef> _paths  = new ArrayList <ImageRef>();
	
	public ImageFragmentAdapter(FragmentManager fm, List<ImageRef> paths) {
		super(fm);
		
		_paths = paths;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built on each call, so the position must lie within the list whose
		// size getCount reports.
		return ImageFragment.newInstance(_paths.get(position));
	}

	@Override
	public int getCount() {
		return _paths.size();
	}

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
    
	@Override
	public int getIconResId(int index) {
		return R.drawable.ic_launcher;
	}
}
