/*
 * Builds a menu row in code: a small-text label followed by a square icon, both centred
 * vertically. The row height and the icon's width and height all come from the ab_size dimension,
 * so the icon is as tall as the row.
 */
package com.belririx.pt;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;

import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class MenuRow extends LinearLayout {

  public MenuRow(Context ctx, String label, int icon) {
    super(ctx);

    // The ab_size dimension in pixels, used both for the row height and for the icon's width and
    // height.
    int size = (int) getResources().getDimension(R.dimen.ab_size);
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,size));

    TextView tv = new TextView(ctx);
    tv.setText(label);
    tv.setTextAppearance(ctx,android.R.style.TextAppearance_Small);

    // The same 5-unit spacing, converted by PLUtil.toDP, serves as the label's margins and as the
    // icon's padding.
    int pad = PLUtil.toDP(5);

    LayoutParams tvLP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    tvLP.gravity = Gravity.CENTER_VERTICAL;
    tvLP.setMargins(pad,pad,pad,pad);

    tv.setLayoutParams(tvLP);
    addView(tv);

    ImageView icn = new ImageView(ctx);
    icn.setImageResource(icon);
    icn.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // Square icon area of size by size, with the padding set below taken from inside it.
    LayoutParams icLP = new LayoutParams(size,size);
    icLP.gravity = Gravity.CENTER_VERTICAL;
    icn.setLayoutParams(icLP);
    icn.setPadding(pad,pad,pad,pad);

    addView(icn);
  }
}
