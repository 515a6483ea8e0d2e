/*
 * Both constructors end in the two-argument one, so a view inflated from XML and one built in code
 * get the same hint from the app's string resources.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.widget.SearchView;

import net.dorrilin.common.R;

/**
 * The action bar's search field: a SearchView that says "Search" until the screen sets its own
 * hint.
 */
public class PLSearchView extends SearchView {

	public PLSearchView(Context context) {
		this(context, null);
	}

	public PLSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setQueryHint(context.getString(R.string.search));
	}
}
