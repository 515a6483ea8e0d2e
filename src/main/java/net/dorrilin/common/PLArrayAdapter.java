package net.dorrilin.common;

import org.holoeverywhere.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of header rows (of class K, view type 0) and item rows (of class T, view type 1). base
 * keeps every row; the filter and reset() choose which of them are shown.
 */
public class PLArrayAdapter<K, T> extends ArrayAdapter<Object> {
	public List<Object> base;
	protected Class<K> headerClass;
	protected Class<T> itemClass;
	private PLFilter filter;

	public PLArrayAdapter(List items) {
		this(items, null, null);
	}

	@SuppressWarnings("unchecked")
	public PLArrayAdapter(List items, Class<K> headerClass, Class<T> itemClass) {
		super(PLApplication.getContext(), 0, new ArrayList<Object>(items));
		this.base = new ArrayList<Object>(items);
		this.headerClass = headerClass;
		this.itemClass = itemClass;
	}

	/** Without a header class, String rows are the headers. */
	public boolean isHeader(Object row) {
		return headerClass != null ? headerClass.isInstance(row) : row instanceof String;
	}

	/** Room for a third row type of a subclass (DirectoryRecents' staff rows, type 2). */
	@Override public int getViewTypeCount() {
		return 3;
	}

	@Override public int getItemViewType(int position) {
		Object row = getItem(position);
		if (isHeader(row))
			return 0;
		return (itemClass == null || itemClass.isInstance(row)) ? 1 : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override public PLFilter getFilter() {
		if (filter == null)
			filter = new PLFilter(this);
		return filter;
	}

	/** Shows every row again. */
	public void reset() {
		setRows(base);
	}

	void setRows(List<Object> rows) {
		setNotifyOnChange(false);
		clear();
		addAll(rows);
		notifyDataSetChanged();
	}
}
