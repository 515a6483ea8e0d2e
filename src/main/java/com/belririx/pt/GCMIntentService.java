package com.belririx.pt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

/**
 * Handles GCM pushes. It drops pushes meant for another account, then posts one notification per
 * alert kind. Each kind uses a fixed ID, so a newer push of the same kind replaces the older
 * notification.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	// Use different IDs on the notification so we can see them all separately.
	private int NEW_MESSAGE_ID = 100;
	private int ORG_STATUS_ID = 200;
	/**
	 * Six alert types map to 300 through 305. Any unrecognised type falls back to 300 and shares
	 * that slot with ClassGradeUpdate.
	 */
	private int FIRST_ALERT_ID = 300;	// First grade change alert.

	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		PLUtil.Log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> GCM ERROR !!!!!!! " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Runs before any database access below, such as the inbox insert and the organization
		// fetch.
		Data.resetDatabaseOnUpgrade();
		
		PLLog.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> GCM Message received...");

		String alertBody = intent.getStringExtra("alertBody");		
		String alertType = intent.getStringExtra("alertType");
		
		// There is an accountID in the notification message.  Compare this with 
		// the accountID of the currently logged-in person.  If they are different
		// do NOT show the notification.
		String accountID = intent.getStringExtra("accountID");
		if (accountID != null)
		{
			// accountID arrives as a string and must parse as an int, or parseInt throws
			// NumberFormatException. A push with no accountID skips this check and is always
			// shown.
			if (!PLUtil.isLoggedIn() || Integer.parseInt(accountID) != PLUtil.getMyAccountID())
			{
				PLLog.debug(">>>>>>>>>> Received push for person not logged in. curAccountID: " + PLUtil.getMyAccountID() + ". account from notification: " + accountID);
				
				// Regenerate the GcmToken in the hopes that when the 
				// notification comes for the CORRECT person, they'll get it.
				Api.GcmTokenRegister();
				
				// Nothing is shown for a logged-out user or a different account.
				return;
			}
		}
		
		if ("NewMessage".equals(alertType))
		{
			// Without a messageID, simply ignore the message.
			if (intent.hasExtra("messageID"))
			{
				// If the inbox is showing, just tell it to refresh.
				if (Inbox.isOnScreen)
				{
					// While the inbox is visible, nothing goes to the status bar; the inbox
					// refreshes itself from this local broadcast.
					Intent i = new Intent("BROADCAST_INBOX_CHANGED");
					LocalBroadcastManager.getInstance(this).sendBroadcast(i);
				}
				else
				{
					// get the inbox message from the server.
					int messageID = Integer.parseInt(intent.getStringExtra("messageID"));
					JSONObject msg = Api.InboxMessageGet(messageID);
					// If the message can't be fetched, the push is dropped without a notification.
					if (msg != null)
					{
						// Stored locally before notifying, so MessageViewPager can find the
						// message by its id when opened.
						CommunityDataUtil.insertInboxMessage(msg);

						Intent nextIntent = new Intent(this, MessageViewPager.class);
						nextIntent.putExtra("id", messageID);
						nextIntent.putExtra("fromNotification", true);
						
						Notification notification = new Notification(R.drawable.ic_statusbar, alertBody, System.currentTimeMillis());
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						// Reusing request code NEW_MESSAGE_ID with FLAG_UPDATE_CURRENT keeps one
						// PendingIntent, whose extras are overwritten with the newest messageID.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(PLApplication.getContext());
					    // Adds the back stack
					    stackBuilder.addParentStack(MessageViewPager.class);
					    // Adds the Intent to the top of the stack
					    stackBuilder.addNextIntent(nextIntent);
					    // Gets a PendingIntent containing the entire back stack
						PendingIntent contentIntent = stackBuilder.getPendingIntent(NEW_MESSAGE_ID, PendingIntent.FLAG_UPDATE_CURRENT);

						// The text shown is the fetched subject; alertBody appears only as the
						// ticker.
						notification.setLatestEventInfo(this, PLUtil.getOrgName(), msg.optString("subject"), contentIntent);

						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Logged out, the user's own setting rules; logged in, the server's triggers do.
						if (PLUtil.isLoggedIn() || PLUtil.isNewMessageAlertOn())
							notificationManager.notify(NEW_MESSAGE_ID, notification);	
					}
				}
			}
		}
		else if ("OrgStatusChange".equals(alertType))
		{
			Intent nextIntent;
			Class<?> parentClass = OrganizationInfo.class;
			
			// orgID takes precedence over directoryID. With neither, no notification is posted.
			if (intent.hasExtra("orgID"))
			{
				nextIntent = new Intent(this, OrganizationInfo.class);
				nextIntent.putExtra("orgID", Integer.parseInt(intent.getStringExtra("orgID")));
			}
			else if (intent.hasExtra("directoryID"))
			{
				nextIntent = new Intent(this, Directory.class);
				nextIntent.putExtra("extraID", Integer.parseInt(intent.getStringExtra("directoryID")));
				parentClass = Directory.class;
			}
			else {
				nextIntent = null;
			}
			
			if (nextIntent != null)
			{
				nextIntent.putExtra("fromNotification", true);
				
				// Download this information from the server so that the OrganizationInfo
				// and directory list will have updated information when called.
				Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
				// The fetch completes before the notification is posted, so the screen opened from
				// it shows the new status.
				Organization.fetchAllFromServer(db);
				// Must pair with getHelper above, because OrmLite counts helper references per
				// call.
				OpenHelperManager.releaseHelper();
				
				Notification notification = new Notification(R.drawable.ic_statusbar, alertBody, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(PLApplication.getContext());
			    // Adds the back stack
				stackBuilder.addParentStack(parentClass);
			    // Adds the Intent to the top of the stack
			    stackBuilder.addNextIntent(nextIntent);
			    // Gets a PendingIntent containing the entire back stack
				PendingIntent contentIntent = stackBuilder.getPendingIntent(ORG_STATUS_ID, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(this, PLUtil.getOrgName(), alertBody, contentIntent);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (PLUtil.isLoggedIn() || PLUtil.isOrgStatusChangeAlertOn())
					notificationManager.notify(ORG_STATUS_ID, notification);
			}
		}
		else 
		{
			Intent nextIntent = new Intent();
			nextIntent.setClass(this, AlertList.class);
			nextIntent.putExtra("alertType", alertType);
			nextIntent.putExtra("fromNotification", true);
			
			// For example, MissingAssignment gives 302 and CafeteriaBalance gives 305, so each
			// type keeps its own notification and PendingIntent.
			int alertID=FIRST_ALERT_ID;
			if ("ClassGradeUpdate".equals(alertType))
				alertID = FIRST_ALERT_ID;
			else if ("AssignmentUpdate".equals(alertType))
				alertID = FIRST_ALERT_ID +1;
			else if ("MissingAssignment".equals(alertType))
				alertID = FIRST_ALERT_ID +2;
			else if ("LowAssignmentScore".equals(alertType))
				alertID = FIRST_ALERT_ID +3;
			else if ("ClassGradeDropped".equals(alertType))
				alertID = FIRST_ALERT_ID +4;
			else if ("CafeteriaBalance".equals(alertType))
				alertID = FIRST_ALERT_ID +5;
				
			Notification notification = new Notification(R.drawable.ic_statusbar, alertBody, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(PLApplication.getContext());
		    // Adds the back stack
		    stackBuilder.addParentStack(AlertList.class);
		    // Adds the Intent to the top of the stack
		    stackBuilder.addNextIntent(nextIntent);
		    // Gets a PendingIntent containing the entire back stack
			PendingIntent contentIntent = stackBuilder.getPendingIntent(alertID, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, PLUtil.getOrgName(), alertBody, contentIntent);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(alertID, notification);

		}		
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Each new registration is reported through the same call used when a push arrives for the
		// wrong account.
		Api.GcmTokenRegister();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
        PLUtil.Log("UNREGISTERED!");
	}
}
