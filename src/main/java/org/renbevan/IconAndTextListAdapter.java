/*
 * Feeds a list view with rows of an icon and a label drawn from two parallel lists, both indexed
 * by row position.
 */
package org.renbevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IconAndTextListAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private ArrayList<String> text = new ArrayList<String>();
	private ArrayList<Integer> iconId = new ArrayList<Integer>();

	/**
	 * Only text is handed to ArrayAdapter, so the row count follows its size. iconId therefore
	 * needs at least as many entries, or getView throws IndexOutOfBoundsException.
	 */
	public IconAndTextListAdapter(Activity context, ArrayList<String> text, ArrayList<Integer> iconId) {
		super(context, R.layout.texticon_row, text);
		this.context = context;
		this.text = text;
		this.iconId = iconId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		@SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.texticon_row, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.tvName);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.list_image);
		txtTitle.setText(text.get(position));
		imageView.setImageResource(iconId.get(position));
		return rowView;
	}
}
