/*
 * Array adapter that shows a list row of text with an icon, taking the text and the icon resource
 * id at the same index from two parallel lists. The row count comes from the description list, so
 * the icon list must be at least as long.
 */
package org.renbevan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomList extends ArrayAdapter<String> {
	private final Activity context;
	private ArrayList<String> descList = new ArrayList<String>();
	private ArrayList<Integer> iconIdList = new ArrayList<Integer>();

	public CustomList(Activity context, ArrayList<String> descList,
			ArrayList<Integer> iconIdList) {
		super(context, R.layout.list_row, descList);
		this.context = context;
		this.descList = descList;
		this.iconIdList = iconIdList;
	}

	/**
	 * Inflates a fresh row for every position instead of reusing the recycled view argument, then
	 * fills it from both lists by position.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.list_row, null, true);
		TextView tvDesc = (TextView) rowView.findViewById(R.id.tvDesc);
		ImageView icon = (ImageView) rowView.findViewById(R.id.list_image);

		String descValue = descList.get(position);
		Integer iconResId = iconIdList.get(position);

		tvDesc.setText(descValue);
		icon.setImageResource(iconResId);

		return rowView;
	}

}
