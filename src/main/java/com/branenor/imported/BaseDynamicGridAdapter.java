package com.branenor.imported;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for a DynamicGridView. It holds the items in their shown order; subclasses only build
 * the views. Dragging a tile onto another swaps the two items.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

	private Context mContext;
	private ArrayList<Object> mItems = new ArrayList<Object>();
	private int mColumnCount;

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		mContext = context;
		mColumnCount = columnCount;
		mItems.addAll(items);
	}

	/**
	 * Replaces all items and redraws the grid.
	 */
	public void set(List<?> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * The items in their current order, after any drags.
	 */
	public List<Object> getItems() {
		return mItems;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void reorderItems(int originalPosition, int newPosition) {
		Collections.swap(mItems, originalPosition, newPosition);
		notifyDataSetChanged();
	}

	@Override
	public int getColumnCount() {
		return mColumnCount;
	}
}
