/*
 * Builds the app's user-facing messages: alert dialogs whose second button launches another
 * screen, plain OK dialogs, toasts and an ongoing progress notification. The two launching alerts
 * follow one pattern: an empty button label falls back to the system OK text, and the positive
 * button only dismisses. The negative button starts an activity and shows an OK dialog from
 * createOKDialogue if that start fails. Any exception while building or showing is logged rather
 * than thrown.
 */
package com.allerio.android.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.allerio.android.R;
import com.allerio.android.activities.DataUpdateWaitActivity;

public class UserNotifications {

	/** Invokes user notification dialogue that asks whether the user wishes to turn on WiFi settings **/
	public static void showAlertWithWirelessSettings(final Context context,
			                                         final String title,
			                                         final String message, 
			                                         final String button1Text) {
		
        // button1Text must be non-null, since equals is called on it before the try.
        final String positiveText = button1Text.equals("") ? context.getString(android.R.string.ok) :  button1Text;

        try {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
             
            alertbox.setTitle(title);
            alertbox.setMessage(message);
            alertbox.setPositiveButton(positiveText, null);
            alertbox.setNegativeButton("Settings", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    try {
                		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    } catch (Exception e) {
                        Log.e("AlleRio", "^ Error starting wireless settings activity : " + e.getMessage());
                        createOKDialogue(context, "Eror", "Could not open Wireless Settings").show();
                    }
                }
            });
             
            alertbox.show();
        }
        catch (Exception e)
        {
            Log.e("AlleRio", "^ ShowAlertWithWirelessSettings()", e);
        }
	}
	
	/** Creates a Notification that displays as a progress bar - ideal for showing syncing **/
	public static Notification createProgressBarNotification(final Context context,
														     final String alert,
														     final String title,
														     final String message,
														     final int progressMax) {
		
		// construct notification
        Notification note = new Notification(R.drawable.ic_launcher, alert,System.currentTimeMillis());
        // on selection of notification load activity
        Intent intent = new Intent(context, DataUpdateWaitActivity.class);
        // SINGLE_TOP reuses the wait activity when it is already on top instead of stacking a new
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // create pending intent
        PendingIntent pend = PendingIntent.getActivity(context, 0, intent, 0);
        // This also sets the tap intent; the content view it sets is replaced just below, but the
        // pending intent stays.
        note.setLatestEventInfo(context, title, message, pend);               

        //note view
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_syncing);
        contentView.setTextViewText(R.id.title, title);
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        // The custom layout carries the title, the icon and a progress bar.
        note.contentView = contentView;

        // Ongoing and no-clear keep the notification until code cancels it; only-alert-once keeps
        // later updates from alerting again.
        note.flags |= Notification.FLAG_ONGOING_EVENT;
        note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        note.flags |= Notification.FLAG_NO_CLEAR;
        note.defaults |= 8;
        
        // The bar starts empty and determinate, with progressMax as its full value.
        note.contentView.setProgressBar(R.id.progress, progressMax, 0, false);
        return note;
	}
	
	public static AlertDialog createOKDialogue(final Context context, final String title, final String message ) {
		  AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
          dlgAlert.setMessage(message);
          dlgAlert.setTitle(title);
          dlgAlert.setPositiveButton(android.R.string.ok, null );
          dlgAlert.setCancelable(true);
          // Returned without being shown, so the caller decides when to call show.
          return dlgAlert.create();
	}
	
	public static void showDefaultToast(Context context, String toastMessage) {
		Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongToast(Context context, String toastMessage) {
		Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
	}	
	
	public static void showApplicationMissingAlert(final Context context,
                                     final String title,
                                     final String message, 
                                     final String button1Text,
                                     final String marketUri) {
		
        // Same empty-label fallback and non-null requirement as the wireless settings alert.
        final String positiveText = button1Text.equals("") ? context.getString(android.R.string.ok) :  button1Text;

        try {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
             
            alertbox.setTitle(title);
            alertbox.setMessage(message);
            alertbox.setPositiveButton(positiveText, null);
            alertbox.setNegativeButton("Market", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // marketUri is opened with a generic view intent, so whichever app handles
                        // that URI is launched.
                        intent.setData(Uri.parse(marketUri));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("AlleRio", "^ Error opening Market Page : " + e.getMessage());
                        createOKDialogue(context, "Error", "Could not open the Android Market").show();
                    }
                }
            });
             
            alertbox.show();
        }
        catch (Exception e)
        {
            Log.e("AlleRio", "^ showApplicationMissingAlert(): " + e.getMessage());
        }
	}
}
