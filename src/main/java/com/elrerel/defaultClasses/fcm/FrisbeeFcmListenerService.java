/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. For a message,
 * onMessageReceived reads the text, badge count and sound name from the data map. It posts a
 * notification whose tap opens StartActivity with the message and its extra data, sets the
 * launcher badge, and sends a local "PUSH_NOTIFICATION_RECEIVED" broadcast. onNewToken stores the
 * new token, reports a change from an earlier token through CallCollector, and sends a local
 * "PUSH_NOTIFICATION_REGISTRATION_COMPLETE" broadcast. Both methods share the "Schoolpraat"
 * preferences file, which also holds the running notification id and the sound setting.
 */
package com.elrerel.defaultClasses.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.schooloverdeslinge.R;
import com.elrerel.schooloverdeslinge.StartActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FrisbeeFcmListenerService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("Schoolpraat", "onMessageReceived: " + remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        Log.i("Schoolpraat", "onMessageReceived: " + data);
        String message = data.get("message");
        // Payloads may carry the text under "message" or "alertBody"; "message" wins when it is
        // present and non-empty.
        if (message == null || message.length() == 0) message = data.get("alertBody");

        String badge = data.get("badge");
        if (badge == null || badge.length() == 0) badge = data.get("badge");

        // The "sound" value is used without its file extension to look up a raw resource, e.g.
        // "chat.mp3" becomes "chat".
        String pushSound = data.get("sound");
        if (pushSound != null && !pushSound.isEmpty()) {
            // Strip the file extension, if there is one
            int extensionIndex = pushSound.lastIndexOf(".");
            if (extensionIndex >= 0) {
                pushSound = pushSound.substring(0, extensionIndex);
            }
        }

        Log.i("Schoolpraat", "badge: " + badge + " pushSound: " + pushSound);

        Context context = getApplicationContext();
        // With no text from either key no notification is posted, but the badge update and the
        // local broadcast below still run.
        if (message != null && message.length() > 0) {
            //Get shared preferences for the push sound
            SharedPreferences sharedPreferences = context.getSharedPreferences("Schoolpraat", MODE_PRIVATE);


            int soundIdentifier = 0;
            // getIdentifier returns 0 when no raw resource has that name, and 0 then means "no
            // sound" in both branches below.
            if (pushSound != null && !pushSound.isEmpty())
                soundIdentifier = getResources().getIdentifier(pushSound, "raw", getPackageName());

            Notification.Builder builder;
            // From Android O the sound comes from the notification channel, so the channel is
            // picked here. The chat sound resource uses the chat channel, any other found sound
            // uses the default channel, and a missing or unknown sound uses the silent channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Log.i("Schoolpraat", "soundIdentifier: " + soundIdentifier + " pushSound: 2131296259 chat: 2131296256");
                if (soundIdentifier > 0) {
                    if (soundIdentifier == R.raw.chat)
                        builder = new Notification.Builder(context, "SCHOOLPRAATOVERDESLINGE_CHAT_fixed");
                    else
                        builder = new Notification.Builder(context, "SCHOOLPRAATOVERDESLINGE_fixed");
                } else {
                    builder = new Notification.Builder(context, "SCHOOLPRAATOVERDESLINGE_NO_SOUND_fixed");
                }
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setSmallIcon(getNotificationIcon());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(context.getResources().getColor(R.color.pushMeldingKleur));
            }
            // Before Android O the sound is set on the notification itself, only when the
            // "pushsound" preference is on (default true) and the payload named a sound; a name
            // with no matching raw resource clears the sound.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (sharedPreferences != null && sharedPreferences.getBoolean("pushsound", true)
                        && pushSound != null && !pushSound.isEmpty()) {
                    if (soundIdentifier > 0)
                        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundIdentifier));
                    else
                        builder.setSound(null);
                }
            }


            Intent intent = new Intent(context, StartActivity.class);

            // The tap hands the message text and the raw "extraData" value (null if the key is
            // absent) to StartActivity.
            intent.putExtra("KEY_PUSH_MESSAGE", message);
            intent.putExtra("KEY_PUSH_DATA", data.get("extraData"));

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // Every notification uses request code 4 and the same intent, so FLAG_UPDATE_CURRENT
            // overwrites the extras of the existing PendingIntent, and tapping an older
            // notification delivers the newest message's extras. FLAG_IMMUTABLE is added only from
            // Android M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                builder.setContentIntent(stackBuilder.getPendingIntent(4, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            else
                builder.setContentIntent(stackBuilder.getPendingIntent(4, PendingIntent.FLAG_UPDATE_CURRENT));

            // Pattern in milliseconds: wait 0, vibrate 250, pause 375, vibrate 250.
            builder.setVibrate(new long[]{0, 250, 375, 250});

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {


                try {
                    // The notification is built again here; if that throws
                    // Resources.NotFoundException, the one built just above is posted instead.
                    notification = builder.build();
                } catch (Resources.NotFoundException e) {
                    // keep the notification built before
                }

                // Plain assignment replaces any flags the builder set, leaving only auto-cancel,
                // so the notification disappears when tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                // Each post uses the stored counter and then saves counter+1, so notifications get
                // distinct ids and don't replace each other. For example, a stored 7 posts id 7
                // and saves 8. The counter starts at 0, and 5 is used only when the preferences
                // object is null.
                int notificationId = 5;
                if (sharedPreferences != null) {
                    notificationId = sharedPreferences.getInt("notificationId", 0);
                }
                notificationManager.notify(notificationId, notification);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("notificationId", notificationId + 1);
                    editor.apply();
                }
            }

        }

        if (badge != null && badge.length() > 0) {
            ShortcutBadger.applyCount(context, Integer.parseInt(badge));
        }

        // Notify that message has been received
        Intent messageReceived = new Intent("PUSH_NOTIFICATION_RECEIVED");
        // Sent for every incoming message, even when no notification was shown; only receivers in
        // this app process get it.
        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(messageReceived);
    }

    /**
     * Called if the token is updated. Takes care of sending and saving the token to complete
     * the registration.
     *
     * @param newToken Token received from FCM.
     */
    @Override
    public void onNewToken(String newToken) {

        SharedPreferences sharedPreferences = getSharedPreferences("Schoolpraat", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The previous token is read from the current key, falling back to the older "pushID"
            // key when that is empty. "pushID" is then deleted, so the fallback happens at most
            // once.
            String oldToken = sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");
            if (oldToken != null) {
                if (oldToken.isEmpty() && sharedPreferences.contains("pushID")) {
                    oldToken = sharedPreferences.getString("pushID", "");
                }

                // Saving the new token into shared preferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", true);
                editor.putString("PUSH_NOTIFICATION_REGISTRATION_ID", newToken);

                if (sharedPreferences.contains("pushID")) {
                    editor.remove("pushID");
                }

                editor.apply();

                // Only a change of token is reported. On a first registration, with no earlier
                // token, no "50c" action is queued and the new token is only stored.
                if (oldToken != null && !oldToken.isEmpty()) {
                    HashMap data = new HashMap();
                    data.put("os", "android");
                    data.put("deviceidnew", newToken);
                    data.put("deviceidold", oldToken);
                    CallCollector.addAction("50c", data);
                }


            }
        }

        // Sent on every token update, including when the preferences could not be opened.
        Intent registrationComplete = new Intent("PUSH_NOTIFICATION_REGISTRATION_COMPLETE");

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(registrationComplete);

    }

    /**
     * Checks if the app version is lollipop or above. If it is lollipop or above we have a
     * different icon for push messages. If it isn't lollipop or above we use the normal
     * notification icon.
     *
     * @return the id of the icon to use.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_push : R.drawable.icon;
    }
}
