/*
 * Supplies the splash screen's setup, login check and navigation steps on top of SplashScreenBase.
 * Setup resets the database after an upgrade, the login check may refresh anonymous organization
 * info, and three methods start Login, HomeScreen or ChooseDistrict.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.SplashScreenBase;
import net.dorrilin.common.model.Data;

public class SplashScreen extends net.dorrilin.common.SplashScreenBase
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	protected void setup()
	{
        // Reset the database when the app has been upgraded.
        Data.resetDatabaseOnUpgrade();
    }
	
	protected Boolean checkNeedsLogin()
	{
		boolean needsLogin = false;
        
        String district = PLUtil.getVirtualHost();
        if (PLUtil.validateString(district))
        {
        	// Refreshes only when a district host is set, the network is up and the school info is
        	// stale.
        	if (PLUtil.isNetworkOn() && PLUtil.isResourceStale(Resource.SCHOOL_INFO))
        	{
        		Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
        	}
        }

        // Login is required when it is forced or when public info is off.
        if (PLUtil.isLoginForced() ||
        	!PLUtil.isPublicInfoEnabled())
        {
        	needsLogin = true;
        }
        
        return needsLogin;
	}
	
	protected void goToLogin()
	{
		Intent i = new Intent(this, Login.class);
		// Asks Login to hide its back control, since there is no earlier screen to return to.
		i.putExtra("hideBack", true);
		startActivity(i);
	}
	
	protected void goToHomeScreen()
	{
		startActivity(new Intent(this, HomeScreen.class));
	}
	
	protected void goToChooseDistrict()
	{
		startActivity(new Intent(this, ChooseDistrict.class));
	}
}
