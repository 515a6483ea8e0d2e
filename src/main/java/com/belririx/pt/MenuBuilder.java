/*
 * Builds a popup menu in steps. Each addOption call inflates a labelled, icon row into one shared
 * layout, and create wraps that layout in a popup window sized to its content.
 */
package com.belririx.pt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.holoeverywhere.widget.TextView;

public class MenuBuilder {

  /**
   * A single container per builder; it collects every row added before create.
   */
  ViewGroup layout = (ViewGroup)PLUtil.GetPump().inflate(R.layout.action_menu,null);

  public MenuBuilder addOption(String label, int iconRes, View.OnClickListener listener) {
    // Inflated against the layout for its layout params but not attached yet; addView attaches it
    // below.
    View row = PLUtil.GetPump().inflate(R.layout.action_menu_row, layout, false);

    ((TextView)row.findViewById(R.id.ab_menu_label)).setText(label);
    ((ImageView)row.findViewById(R.id.ab_menu_icon)).setImageResource(iconRes);
    row.setOnClickListener(listener);

    layout.addView(row);
    // Returns the builder so calls can be chained.
    return this;
  }

  public PopupWindow create() {
    return new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
  }

}
