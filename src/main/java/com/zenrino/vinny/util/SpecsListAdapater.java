/*
 * Shows a list of name/value pairs, inflating each row from the given layout and reusing recycled
 * rows through a holder stored in the row's tag.
 */
package com.zenrino.vinny.util;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrino.vinny.R;

import java.util.List;

public class SpecsListAdapater extends ArrayAdapter<Pair<String, String>> {

	private Context _context;
	private int _layoutResourceId;
	private List<Pair<String, String>> _data;


	/**
	 * objects is kept as _data and also passed to ArrayAdapter, so both read the same list.
	 */
	public SpecsListAdapater(Context context, int layoutResourceId, List<Pair<String, String>> objects) {
		super(context, layoutResourceId, objects);
		_layoutResourceId = layoutResourceId;
		_context 				= context;
		_data 					= objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row 					= convertView;
		RowHolder holder 			= null;

		if(row == null) {
			// The cast requires the adapter to be built with an Activity context; any other
			// Context throws ClassCastException here.
			LayoutInflater inflater = ((Activity)_context).getLayoutInflater();
			row 					= inflater.inflate(_layoutResourceId, parent, false);

			holder 					= new RowHolder();
			holder.title 			= (TextView) row.findViewById(R.id.spec_list_title);
			holder.details 			= (TextView) row.findViewById(R.id.spec_list_details);

			row.setTag(holder); //so the next time we don't need to do this
		} else {
			holder 					= (RowHolder) row.getTag(); //reuse the views found earlier
		}

		// title, text
		Pair<String, String> entry 	= _data.get(position);
		// The pair ("Engine", "V6") shows as "Engine: " in the title and "V6" in the details.
		holder.title.setText(entry.first + ": ");
		holder.details.setText(entry.second);

		return row;
	}

	/**
	 * Caches the two TextViews so findViewById runs once per inflated row.
	 */
	static class RowHolder {
		TextView title;
		TextView details;
	}

}
