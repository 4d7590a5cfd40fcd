package com.dradavex.newsflash.layouts.layoutcomponents;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over ListViewItems: each item inflates its own view, and binds its data into the tag
 * it returns, which is kept on the view so a rebind can reuse it.
 */
public class ListViewAdapter extends BaseAdapter {
	private List<ListViewItem> items;

	public ListViewAdapter(List<ListViewItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewItem item = items.get(position);
		View view = (convertView != null) ? convertView : item.inflateView(parent);
		view.setTag(item.getTag(view));
		return view;
	}
}
