/*
 * Posts and removes the app's notifications through the system NotificationManager. Each static
 * method looks the manager up from the Context it is given. showLauncherNotification posts a
 * silent, ongoing notification under a fixed ID. Its custom RemoteViews layout shows a title, a
 * text and an image, and tapping it opens io.dcloud.PandoraEntry. removeLauncherNotification
 * cancels that same ID, while showPopupWindowNotification posts a separate auto-cancelling
 * notification under another ID. Both posting methods use one channel ID and create the channel on
 * Android O and later before notifying, so no setup call is needed first.
 */
package com.meizu.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.melvelin.uniplugin_btnotify.R;

public class NotificationHelper {
    /**
     * Request code for the launcher PendingIntent; with the same request code and Intent, repeated
     * calls resolve to the same PendingIntent rather than adding new ones.
     */
    private static final int LAUNCH_NOTIFICATION_REQUEST_CODE = 8001;
    /**
     * Shared by show and remove; posting again with this ID replaces the visible launcher
     * notification instead of adding a second one.
     */
    private static final int LAUNCH_NOTIFICATION_ID = 8002;
    /**
     * Kept apart from LAUNCH_NOTIFICATION_ID so the popup and launcher notifications never replace
     * each other.
     */
    private static final int NOTIFICATION_BATTERY = 1;
    /**
     * Builds the RemoteViews and the PendingIntent first, then the channel and builder, fills the
     * views from title and content, and posts under LAUNCH_NOTIFICATION_ID. The passed title and
     * content only reach the custom views; the builder's own title and text are always the default
     * resource strings.
     */
    public static void showLauncherNotification(Context context, boolean isEarbuds, String title, String content){
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launchIntent = new Intent(context,io.dcloud.PandoraEntry.class);
        PendingIntent intent=null;
        RemoteViews views = null;

        // Apps targeting Android 12 (S) or later must give a PendingIntent an explicit mutability
        // flag, so FLAG_IMMUTABLE is used there. Older versions use FLAG_UPDATE_CURRENT, which
        // puts this Intent into any existing PendingIntent with the same request code. Each branch
        // also loads its own launcher layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(context, LAUNCH_NOTIFICATION_REQUEST_CODE, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            views = new RemoteViews(context.getPackageName(), R.layout.layout_quick_launcher2);
        }else{
            intent = PendingIntent.getActivity(context, LAUNCH_NOTIFICATION_REQUEST_CODE, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views = new RemoteViews(context.getPackageName(), R.layout.layout_quick_launcher);
        }

        //创建 Notification.Builder 构建器
        NotificationCompat.Builder builder = null;

        // From O onward a notification needs a channel, so one is created with vibration, lights
        // and sound turned off. Before O there are no channels, so the same silence is set on the
        // builder instead, and the channel ID passed to the builder has no effect.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
            //Android O以上要设置渠道
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,NOTIFICATION_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null,null);
            //创建渠道
            mNotificationManager.createNotificationChannel(channel);

            //创建通知
            builder = new NotificationCompat.Builder(context,channel.getId());
        }else{
            builder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID);
            //关闭声音
            builder.setVibrate(new long[]{0,0,0,0,0,0,0,0,0})
                    .setLights(0,0,0)
                    .setSound(null);
        }

        if(isEarbuds){
            // The earbuds branch defaults only the content; the title is set as given, even when
            // it is empty or null.
            if((content == null) || (content.length() <=0)){
                content=context.getResources().getString(R.string.notification_earbuds_galvozo_content);
            }
            views.setTextViewText(R.id.content_title,title);
            views.setTextViewText(R.id.content_text,content);
            views.setImageViewResource(R.id.content_image,R.mipmap.earbuds_small);
        }else{
            // Outside the earbuds case, both the title and the content fall back to the default
            // strings when they are null or empty.
            if((content == null) || (content.length() <=0)){
                content = context.getResources().getString(R.string.notification_earbuds_default_content);
            }
            if((title == null) || (title.length() <=0)){
                title = context.getResources().getString(R.string.notification_earbuds_default_title);
            }
            views.setTextViewText(R.id.content_title,title);
            views.setTextViewText(R.id.content_text,content);
            views.setImageViewResource(R.id.content_image, R.mipmap.icon);
        }

        // setSilent, setOngoing and setAutoCancel(false) keep the notification quiet and pinned
        // until removeLauncherNotification cancels it; setContent makes the RemoteViews its
        // displayed body.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setSilent(true)
                .setContentTitle(context.getResources().getString(R.string.notification_earbuds_default_title))
                .setContentText(context.getResources().getString(R.string.notification_earbuds_default_content))
                .setContent(views)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(intent);
        //发送一条 Notification
        mNotificationManager.notify(LAUNCH_NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancels only the launcher notification by its fixed ID and leaves the popup under
     * NOTIFICATION_BATTERY alone.
     */
    public static void removeLauncherNotification(Context context){
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(LAUNCH_NOTIFICATION_ID);
    }

    //display popupwindows easly
    public static void showPopupWindowNotification(Context context){

        Log.e("NotificationHelper","enter showPopupWindowNotification");
        //Use compat lib helper to create notification.
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID);
        mNotifyBuilder.setContentTitle("USB - Notification");
        mNotifyBuilder.setContentText("Connected");
        mNotifyBuilder.setSmallIcon(R.drawable.ic_notification);
        mNotifyBuilder.setAutoCancel(true);
        //this for Android O
        mNotifyBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

        Notification mNotification = mNotifyBuilder.build();

        NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
            // This asks for IMPORTANCE_HIGH, but it uses the same channel ID that
            // showLauncherNotification creates with IMPORTANCE_DEFAULT. Once a channel exists the
            // system keeps its first importance, so whichever method runs first decides it.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"NOTIFICATION_CHANNEL_NAME",NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        mNotificationManager.notify(NOTIFICATION_BATTERY, mNotification);
        Log.e("NotificationHelper","exit showPopupWindowNotification");
    }

    /**
     * Channel ID used by both posting methods; the channel name differs between them,
     * NOTIFICATION_NAME in one and a literal string in the popup method.
     */
    private  static final String  NOTIFICATION_CHANNEL_ID="Galvozo";
    private  static final String  NOTIFICATION_NAME="LifeMe";
}
