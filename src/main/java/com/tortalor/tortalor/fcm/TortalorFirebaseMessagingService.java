/*
 * Turns incoming data-only push messages into one of three outcomes: cancelling earlier
 * notifications, opening an image popup activity, or posting a text or big-picture notification.
 * onMessageReceived passes a non-empty data map to handleMessageData. That method reads the string
 * fields and the numeric id and hands them to showNotification, which builds the tap target, makes
 * sure the channel exists and then picks the outcome. The notification id is also the
 * PendingIntent request code, which ties each notification to its tap intent. onNewToken forwards
 * each new registration token to the server through an API task.
 */
package com.tortalor.tortalor.fcm;

import res.NotificationIcons;

import app.task.ApiRequestTask;
import app.task.MainRequestTask;

import com.google.firebase.messaging.RemoteMessage;

import com.bumptech.glide.Glide;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tortalor.tortalor.TortalorApplication;
import com.tortalor.tortalor.activity.IntroActivity;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;
import com.tortalor.tortalor.screen.activity.PushPopUpDialogActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import channel.ChannelFactory;

/**
 * data 형식은 콜백메소드의 remoteMessage 데이터로 읽어서, 해당 내용으로 커스텀 화면을 별도로 구현한다.
 */
public class TortalorFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Returns true only when it actually cancelled something. "Y" removes just the notification
     * with this id, "A" removes every notification this app posted, and any other value returns
     * false so the caller goes on to show the push. The caller checks for null first, because a
     * switch on a null String throws.
     */
    private boolean cancelNotification(final int id, final String cancelOption){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        switch (cancelOption) {
            case "Y":
                manager.cancel(id);
                return true;
            case "A":
                manager.cancelAll();
                return true;
        }


        return false;
    }
    /**
     * Shared base for both notification styles. The channel id must match the one registered in
     * showNotification, or Android 8 and later will not display the notification. Auto-cancel
     * removes the notification once it is tapped.
     */
    private NotificationCompat.Builder createBuilder(final String title,
                                  final String summary,
                                  final String msg,
                                  final PendingIntent contentIntent){
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        return new NotificationCompat.Builder(this, "tortalor-android")
                .setTicker(msg)
                .setSmallIcon(NotificationIcons.notificationIcon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(contentIntent);

    }
    /**
     * Text-only variant. The large icon comes from a bundled resource, and BigTextStyle shows the
     * full msg when expanded, with summary as the summary line.
     */
    private Notification buildNotification(final String title,
                                                 final String summary,
                                                 final String msg,
                                                 final PendingIntent contentIntent){

        return createBuilder(title, summary, msg, contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), NotificationIcons.largeIcon))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .setSummaryText(summary)
                        .bigText(msg)
                )
                .build();


    }

    /**
     * Image variant. The downloaded bitmap serves as both the collapsed thumbnail and the expanded
     * picture.
     */
    private Notification buildBigPictureNotification(final String title,
                                                 final String summary,
                                                 final String msg,
                                                    final Bitmap bigPicture,
                                                 final PendingIntent contentIntent){


        return createBuilder(title, summary, msg, contentIntent)
                .setLargeIcon(bigPicture)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(title)
                        .setSummaryText(summary)
                        .bigPicture(bigPicture)
                )
                .build();


    }

    /**
     * Wraps the bundle under a single extra and sends it through LocalBroadcastManager, so only
     * receivers registered inside this app's process receive it.
     */
    private void sendBroadcastWithData(String action, Bundle data){
       Intent broadcast = new Intent(action);
       broadcast.putExtra("com.dalmedia.EXTRA_PUSH_DATA", data);
       LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads this process's own importance and returns true only when it is ranked foreground. This
     * decides whether an activity may be started on Android 10 and later.
     */
    private static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private void showNotification(final int id,
                                  final String title,
                                  final String summary,
                                  final String msg,
                                  final String imageUrl,
                                  final String actionUrl,
                                  final String dialogYn,
                                  final String cancelOption,
                                  final Map data){
        Intent intent;

        // A non-empty action_url opens the web view with that URL inside a bundle, while null or
        // empty falls back to the intro screen. CLEAR_TOP reuses an existing instance of the
        // target by closing the activities above it.
        if(actionUrl != null && !actionUrl.equals("")) {
            intent = new Intent(getBaseContext(), TortalorWebViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final Bundle bundle = new Bundle();
            bundle.putString("com.dalmedia.EXTRA_URL", actionUrl);
            intent.putExtra("com.dalmedia.EXTRA_DATA_BUNDLE", bundle);
        }else{
            intent = new Intent(this, IntroActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Using the push id as the request code keeps pending intents for different ids apart.
        // UPDATE_CURRENT makes a repeated id replace the earlier extras; for example, two pushes
        // with id 5 both open the latest action_url.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        //Push Notification 설정 Channel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel that already exists has no effect, so doing it on every push
            // guarantees the channel is present before notify.
            final NotificationChannel mChannel = ChannelFactory.create("tortalor-android", "tortalor-android", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Bundle b = new Bundle();
        // Cancellation takes priority. When a recognised cancel_option removes notifications,
        // nothing new is shown and the id is broadcast locally under the cancel action.
        if(cancelOption != null && cancelNotification(id, cancelOption)){
            b.putInt("com.dalmedia.EXTRA_ID", id);
            sendBroadcastWithData("com.dalmedia.ACTION_PUSH_CANCEL", b);
        }else if(imageUrl != null && !imageUrl.equals("")){

            // From Android 10 an app in the background may not start an activity, so the popup is
            // shown only while the app is in front; otherwise the push falls to the notification.
            if(dialogYn != null && dialogYn.equals("Y")
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isInForeground())){
                final Intent popupIntent = new Intent(this, PushPopUpDialogActivity.class);
                // NEW_TASK is required because the activity is started from a service, not from an
                // activity context.
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                b.putInt("com.dalmedia.EXTRA_ID", id);
                b.putString("com.dalmedia.EXTRA_IMAGE_URL", imageUrl);
                b.putString("com.dalmedia.EXTRA_ACTION_URL", actionUrl);
                popupIntent.putExtra("com.dalmedia.EXTRA_DATA_BUNDLE", b);

                this.startActivity(popupIntent);

            }else{
                try {

                    // Blocks this thread until the image is downloaded and decoded. If the load
                    // fails or is interrupted, the error is only logged and no notification is
                    // posted for that push.
                    Bitmap bigPicture = Glide.with(this.getBaseContext())
                            .load(imageUrl)
                            .asBitmap()
                            .into(-1, -1)
                            .get();

                    Notification notification = buildBigPictureNotification(title,
                            summary,
                            msg,
                            bigPicture,
                            contentIntent);

                    mNotificationManager.notify(id, notification);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }

        }else{

            // With no image URL, a plain expandable text notification is posted.
            Notification notification = buildNotification(title,
                    summary,
                    msg,
                    contentIntent);


            mNotificationManager.notify(id, notification);
        }

    }


    private void handleMessageData(RemoteMessage remoteMessage){
            String title = remoteMessage.getData().get("title");
            String summary = remoteMessage.getData().get("summary");
            String msg = remoteMessage.getData().get("message");
            String idStr = remoteMessage.getData().get("id");
            String imageUrl = remoteMessage.getData().get("picture_url");
            String actionUrl = remoteMessage.getData().get("action_url");
            String usePopupDialog = remoteMessage.getData().get("dialog_option");
            String cancelOption = remoteMessage.getData().get("cancel_option");

            // A missing or non-numeric id leaves 0, so all such pushes share id 0 and each one
            // replaces the previous one.
            int id = 0;
            try{
                id = Integer.parseInt(idStr);
            }catch(Exception e){
                e.printStackTrace();
            }

            showNotification(id,
                      title,
                      summary,
                      msg,
                      imageUrl,
                      actionUrl,
                      usePopupDialog,
                      cancelOption,
                      remoteMessage.getData());


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TortalorFirebaseMessagingService.class.getSimpleName(), "Firebase Message RECEIVED");
        Log.d(TortalorFirebaseMessagingService.class.getSimpleName(), remoteMessage.getData().toString());

        // Messages without a data payload are only logged and produce no notification.
        if(remoteMessage.getData().size() > 0){
            handleMessageData(remoteMessage);
        }
    }

    private void registerToken(final String newToken){
        // Sends the new token through the app's main request task. Every listener callback is
        // empty, so the outcome of the call is not acted on here.
        ApiRequestTask.executeWith(new MainRequestTask(this.getBaseContext(),(TortalorApplication) this.getApplication()),  new ApiRequestTask.ApiRequestListener() {

           @Override
           public void onSuccess() {

           }

           @Override
           public void onStart() {

           }

           @Override
           public void onFinish() {

           }

           @Override
           public void onFailure() {

           }
       }, newToken, "");
    }

    @Override
    public void onNewToken(final String newToken) {
        super.onNewToken(newToken);
        Log.d(TortalorFirebaseMessagingService.class.getSimpleName()
                , "new Token");
        registerToken(newToken);
        Log.d("Firebase", "FirebaseInstanceIDService : " + newToken);

    }
}
