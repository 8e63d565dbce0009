/*
 * Pages a vehicle's specification JSON as one SpecFragment per section, with the list of sections
 * fixed at construction.
 */
package com.zenrino.vinny.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpecificationFragmentAdapter extends FragmentStatePagerAdapter {

	/**
	 * Filled once in the constructor and read by getCount and getItem, so a null specifications
	 * object gives zero pages.
	 */
	private List<JSONObject> _specs = new ArrayList<>();

	public SpecificationFragmentAdapter(FragmentManager fm, JSONObject specifications) {
		super(fm);

		//one page per spec section present, in the order mechanical, interior, exterior
		if(specifications != null) {

			if(specifications.has("mechanical")) {
				_specs.add(specifications.optJSONObject("mechanical"));
			}
			if(specifications.has("interior")) {
				_specs.add(specifications.optJSONObject("interior"));
			}
			if(specifications.has("exterior")) {
				_specs.add(specifications.optJSONObject("exterior"));
			}

		}

	}

	@Override
	public Fragment getItem(int position) {
		// FragmentStatePagerAdapter asks only for positions below getCount, and each call builds a
		// new fragment for that section.
		return SpecFragment.newInstance(_specs.get(position));
	}

	@Override
	public int getCount() {
		return _specs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

}
