/*
 * Groups the views that a row layout holds, so a reused row's views come from its tag instead of
 * repeated findViewById lookups; the image row adds a picture to the two-line row.
 */
package net.dorrilin.common;

import android.widget.ImageView;

import org.holoeverywhere.widget.TextView;

/**
 * The views of a list row, kept in the row's tag so that getView finds them again when the row is
 * reused.
 */
public class ViewHolder {

	/** A row with a title (line1) and a second line (line2). */
	public static class TwoLineRow {
		public TextView line1;
		public TextView line2;
	}

	/** A two-line row with a picture beside the text. */
	public static class TwoLineRowWithImage extends TwoLineRow {
		public ImageView image;
	}
}
