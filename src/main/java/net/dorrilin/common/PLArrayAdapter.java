/*
 * Feeds a list view from a mixed list of header and item rows, telling them apart by class so that
 * headers get their own view type and can't be tapped. The full list stays in base, while the rows
 * shown are swapped through setRows: PLFilter calls it with the matching rows and reset() calls it
 * with base. Row thumbnails come from the disk cache or are downloaded once, and the list is
 * redrawn when one arrives.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.holoeverywhere.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of header rows (of class K, view type 0) and item rows (of class T, view type 1). base
 * keeps every row; the filter and reset() choose which of them are shown.
 */
public class PLArrayAdapter<K, T> extends ArrayAdapter<Object> {
	public List<Object> base;
	protected Class<K> headerClass;
	protected Class<T> itemClass;
	private PLFilter filter;
	/** Thumbnails asked for once each, so a failed download isn't retried on every redraw. */
	private Set<String> requestedImages = new HashSet<String>();

	public PLArrayAdapter(List items) {
		this(items, null, null);
	}

	@SuppressWarnings("unchecked")
	public PLArrayAdapter(List items, Class<K> headerClass, Class<T> itemClass) {
		// Two separate copies: filtering replaces the shown list, so base keeps every row, and
		// later changes to the caller's list reach neither copy.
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
		// A row of neither class gets IGNORE_ITEM_VIEW_TYPE, so its view is never recycled into
		// another row.
		return (itemClass == null || itemClass.isInstance(row)) ? 1 : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override public boolean areAllItemsEnabled() {
		return false;
	}

	/** A tap on a header row does nothing. */
	@Override public boolean isEnabled(int position) {
		return !isHeader(getItem(position));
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
		// Notifying is held back so that clear and addAll don't each redraw the list; the single
		// notify at the end redraws it once.
		setNotifyOnChange(false);
		clear();
		addAll(rows);
		notifyDataSetChanged();
	}

	/** A cached thumbnail is shown at once; otherwise the default, and the list is redrawn once it arrives. */
	protected void setThumbnail(ImageView image, String url, int defaultImage) {
		int size = Constants.one_line_row_height;
		File file = PLUtil.validateString(url) ? PLUtil.getCachedFile(url) : null;
		if (file != null && file.exists()) {
			image.setImageBitmap(PLUtil.decodeFile(file, size, size));
			return;
		}
		image.setImageResource(defaultImage);
		// add() returns false for a url already asked for, so each url is fetched at most once,
		// and an invalid url is never fetched.
		if (file != null && requestedImages.add(url)) {
			PLUtil.loadBitmap(url, size, size, new PLUtil.BitmapLoadedCallback() {
				@Override
				public void bitmapLoaded(String url, Bitmap bitmap) {
					if (bitmap != null)
						notifyDataSetChanged();
				}
			});
		}
	}
}
