/*
 * Shows the social media feed named by the "type" extra. onCreate looks up a Feed row by the saved
 * "<type>_selected" id, or else the first feed of that type, and records it as recent. It then
 * shows a network error, hands YouTube to another activity, or embeds a WebViewFragment on the
 * URL. When the type has several feeds, a menu action opens WebViewSelector for a result, and
 * onActivityResult loads the chosen feed and saves it as the new selection.
 */
package com.belririx.pt;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.FrameLayout;

/*
 * Intent parameters	: type, title
 * Usage				: Bundle bundle = new Bundle();
 * 					      bundle.putString("type", "type");
 * 					      bundle.putString("title", "Title");
 * 					      Intent doIntent = new Intent(this, SocialMedia.class);
 * 				          doIntent.putExtras(bundle);
 * 				          startActivity(doIntent);
 * 
 */


public class SocialMedia extends PLFragmentActivity
{
	private String mType;
	private String mURL;
    private WebViewFragment mBrowser;
    private Boolean mHasMultiple = false;

    @Override
    protected String getAnalyticsViewTitle()
    {
        //Set a title this view can be differentiated by on Google Analytics
        if ("facebook".equals(this.mType))
        {
            return "Web View - Facebook";
        }
        else if ("twitter".equals(this.mType))
        {
            return "Web View - Twitter";
        }
        else if ("youtube".equals(this.mType))
        {
            return "Web View - YouTube";
        }

        // Types other than the three known ones get an empty analytics title.
        return "";
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The "type" extra is required here. It is lowercased, so settings keys always read like
        // "facebook_selected" whatever case the caller used.
        mType = getIntent().getExtras().getString("type").toLowerCase();
        Cursor c;
        
        // -1 is the sentinel for no saved feed choice.
        int selectedID = PLUtil.getSetting(mType + "_selected", -1);
        
        if (selectedID != -1)
        {
        	// selectedID is an int, so only digits are formatted into the query.
        	c = Data.selectFromDB(String.format("SELECT url, _id FROM Feed WHERE _id=%1$s", selectedID), db);
        }
        else
        {
            // Feed.type is compared in upper case, and sqlEscapeString quotes the value, so
            // "facebook" becomes 'FACEBOOK'.
            c = Data.selectFromDB(String.format("SELECT url, _id FROM Feed WHERE type =%1$s limit 1", DatabaseUtils.sqlEscapeString(mType.toUpperCase())), db);
        }
        
		// When no row matches, mURL stays null: youtube then opens nothing, and the web view is
		// still given it. Column 0 is url and column 1 is _id.
		if (c.moveToFirst())
		{	
			PLUtil.updateRecent(mType + "_recent", c.getInt(1));
		    mURL = c.getString(0);
		}
		c.close();

        mHasMultiple = PLUtil.getSetting(mType + "_multiple", false);
		// Offline: a non-cancelable dialog whose OK finishes the activity; no content view or
		// browser is created, so mBrowser stays null.
		if (!PLUtil.isNetworkOn())
		{		
			PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.error)
				.setMessage(getString(R.string.social_media_network_error, getIntent().getStringExtra("title")))
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.show();
		}
		else if ("youtube".equals(mType))
		{
            // Either branch hands off to another activity (none without a URL), and this one
            // finishes right after.
            if (mHasMultiple)
            {
                Intent i = new Intent(this, WebViewSelector.class);
                i.putExtra("type", mType);
                i.putExtra("title", getString(R.string.youtube_channels));
                startActivity(i);
            }
            else if (mURL != null)
            {
			    //Open the YouTube intent and close the activity
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(mURL));
			    startActivity(i);	
            }
			
			finish();
		}
		else
		{
            Bundle args = new Bundle();
            // The "refresh" flag and the "address" key are read by WebViewFragment.
            args.putString("address", mURL);
            args.putBoolean("refresh", true);
            mBrowser = (WebViewFragment)Fragment.instantiate(this,
                                                             WebViewFragment.class.getName(),
                                                             args);
			
			//Must be set to use the WebView fragment
			FrameLayout root = new FrameLayout(this);
			// The fragment transaction below needs a container with this id in the view tree.
			root.setId(R.id.root);
			setContentView(root);
			
			getSupportFragmentManager().beginTransaction().add(R.id.root, mBrowser).commit();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Null when the activity went down the offline path, in which case only the base menu is
        // built.
        if (mBrowser != null)
        {
            mBrowser.onCreateOptionsMenu(menu, null);

    	    if (mHasMultiple)
        	{
                Intent i = new Intent(this, WebViewSelector.class);
                i.putExtra("type", mType);
            
                // For a type other than the three known ones, the selector gets an empty title and
                // icon 0.
                String title = "";
                int icon = 0;
            
                if ("facebook".equals(mType))
                {
                    title = getString(R.string.facebook_pages);
                    icon = R.drawable.ic_facebook;
                }
                else if ("twitter".equals(mType))
                {
                    title = getString(R.string.twitter_feeds);
                    icon = R.drawable.ic_twitter;
                }
                else if ("youtube".equals(mType))
                {
                    title = getString(R.string.youtube_channels);
                    icon = R.drawable.ic_youtube;
                }
            
                i.putExtra("title", title);
                i.putExtra("logo", icon);
            
                //Add settings as an action
                menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.change)
        	        .setIcon(R.drawable.ic_menu_preferences)
        		    .setIntent(i)
        		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	}
        }
        
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The embedded browser gets first chance at every menu item.
    	if (mBrowser.onOptionsItemSelected(item))
    	{
    		return true;
        }
        else
        {
            switch(item.getItemId())
            {
            	// Request code 0; the selector's answer arrives in onActivityResult.
            	case R.id.ab_settings   :   startActivityForResult(item.getIntent(), 0);
            		                        break;
            		
            	default                 :   return super.onOptionsItemSelected(item);
            }
        	
        	return true;
        }
    }
    
    @Override
	public void onBackPressed()
    {
        // The browser may consume Back (for example to step back through its own pages); only
        // otherwise does the activity handle it.
        if (mBrowser.onBackPressed())
        {
            return;
        }
        
        super.onBackPressed();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The result code carries the chosen Feed _id. RESULT_CANCELED (0) means no selection and
    	// changes nothing.
    	if (resultCode != RESULT_CANCELED)
    	{
            // Loads the chosen feed in the existing browser, then makes the choice the new default
            // for the next onCreate.
            Cursor row = Data.selectFromDB("SELECT url FROM Feed WHERE _id = " + resultCode, db);
            row.moveToFirst();
            mBrowser.loadWebsite(row.getString(0));
            row.close();
            PLUtil.updateRecent(mType + "_recent", resultCode);
            PLUtil.addSetting(mType + "_selected", resultCode);
    	}
    }
}
