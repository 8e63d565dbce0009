/*
 * Shows one JSON section as rows of names and values. newInstance stores the section's text in the
 * fragment arguments. onCreateView parses that text back and hands the pairs to SpecsListAdapater.
 */
package com.zenrino.vinny.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrino.vinny.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One specification page: the section's entries as (name, value) rows.
 */
public class SpecFragment extends Fragment {

	private static final String ARG_SECTION = "section";

	public static SpecFragment newInstance(JSONObject section) {
		Bundle args = new Bundle();
		// A JSONObject can't go in a Bundle, so the section travels as its text; null lists nothing.
		if (section != null) args.putString(ARG_SECTION, section.toString());
		SpecFragment fragment = new SpecFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		List<Pair<String, String>> entries = new ArrayList<>();
		try {
			// A missing section falls back to "{}", which gives an empty list. Text that can't be
			// parsed throws here and is caught below, so it also lists nothing.
			JSONObject section = new JSONObject(getArguments().getString(ARG_SECTION, "{}"));
			Iterator<String> keys = section.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A nested object or array is shown as its JSON text.
				entries.add(new Pair<>(key, section.optString(key)));
			}
		} catch (JSONException e) {
		}

		// The root of the layout is itself the ListView, so it is both the adapter's target and
		// the returned view.
		ListView list = (ListView) inflater.inflate(R.layout.fragment_spec, container, false);
		list.setAdapter(new SpecsListAdapater(getActivity(), R.layout.spec_list_row, entries));
		return list;
	}
}
