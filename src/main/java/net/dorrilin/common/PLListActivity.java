/*
 * Gives an activity list handling in the style of ListActivity. onContentChanged runs whenever a
 * content view is set; it finds the list and empty views, sends item clicks to onListItemClick and
 * attaches the adapter held in listAdapter again. A subclass can set its own layout after
 * super.onCreate, and the list is then looked up again.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.holoeverywhere.widget.ListView;

/**
 * A PLActivity built around a list (@android:id/list, with @android:id/empty as its empty view),
 * as a ListActivity is. Without a layout of its own it shows a list behind a loading switcher.
 */
public class PLListActivity extends PLActivity {
	private ListView listView;
	private ListAdapter listAdapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pl_list_activity);
	}

	@Override public void onContentChanged() {
		super.onContentChanged();
		listView = (ListView) findViewById(android.R.id.list);
		// A layout without @android:id/list leaves listView null, and the click and adapter steps
		// are skipped.
		if (listView == null)
			return;

		View empty = findViewById(android.R.id.empty);
		if (empty != null)
			listView.setEmptyView(empty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(listView, v, position, id);
			}
		});
		// The stored adapter is put back on the list of a newly set layout.
		if (listAdapter != null)
			listView.setAdapter(listAdapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {}

	public ListView getListView() {
		return listView;
	}

	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		listAdapter = adapter;
		listView.setAdapter(adapter);
	}

	public void setEmptyText(CharSequence text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}

	public void setEmptyText(int resId) {
		setEmptyText(getText(resId));
	}
}
