/*
 * Fills in the district chooser with this app's rules: login is required when it is forced or
 * public info is off, and it opens this app's Login and HomeScreen activities.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected Boolean organizationRequiresLogin() {
		return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
	}

	protected void goToLogin() {
		startActivity(new Intent(this, Login.class));
	}

	protected void goToHomescreen() {
		startActivity(new Intent(this, HomeScreen.class));
	}
}
