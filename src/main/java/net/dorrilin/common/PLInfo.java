/*
 * Fills the about layout from PLUtil: the brand stamp image, a version line formatted from the
 * version name and build string, and the organization name.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The about screen, opened from the brand stamp on the home screen: the brand stamp, the app's
 * name, its version and build, and the district the app is set to.
 */
public class PLInfo extends PLActivity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.About);
		setContentView(R.layout.pl_info);

		((ImageView) findViewById(R.id.brandstamp)).setImageResource(PLUtil.getBrandstamp());
		((TextView) findViewById(R.id.version)).setText(getString(R.string.version, PLUtil.getVersionName(), PLUtil.getBuildString()));
		((TextView) findViewById(R.id.districtName)).setText(PLUtil.getOrgName());
	}
}
