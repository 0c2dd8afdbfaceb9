/*
 * Foreground service that runs a playback session. play shows a connecting notification, creates a
 * StreamingClient for the host, group and port, and starts an FtpDownloader for the ads. When the
 * download finishes, an AdPlayer plays the first ad audio and an ImageSwitcher rotates the ad
 * images. The stream connector is started only in onAdFinished, so streaming waits for the ad.
 * Events from these helpers arrive on this service, which relays them to the bound client through
 * ServiceCallback and updates the notification.
 */
package net.meltetia.nscore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

public class NSService extends Service implements
        AdPlayer.AdPlayerListener,
        ImageSwitcher.ImageListener,
        FtpDownloader.DownloadListener
{
    /**
     * Activity opened by a notification tap, loaded from the CLASS_NAME extra in onStartCommand.
     */
    private Class activityClass = null;

    private Context context;
    private final IBinder binder = new LocalBinder();

    private StreamingClient connector = null;
    private FtpDownloader ftpClient = null;
    private AdPlayer adPlayer = null;
    private ImageSwitcher imageSwitcher = null;

    private String title = "";
    private String passEnable = "";
    private String passwd = "";
    private String host = "";
    private String group = "";
    private String port = "";

    /**
     * Public flags that NSClient reads directly.
     */
    public boolean playing = false;
    /**
     * Set when the first ad finishes and reset only in shutdown, so later play calls in the same
     * process skip the ad.
     */
    public boolean adsStopped = false;
    public boolean adsActive = false;

    /**
     * Set when the connector reports an error. It selects the notification title and keeps
     * onDownloadFinished from entering the playing state.
     */
    private boolean connectionError = false;

    private String[] audioFiles = null;
    private String[] imageFiles = null;

    private ServiceCallback callback;
    public interface ServiceCallback {
        void onTrackChanged(String title, String host, String group, String port);
        void onAdStarted();
        void onAdFinished();
        void onStopped();
        void onError(Exception e);
        void onImageChanged(String image);
    }

    public class LocalBinder extends Binder {
        public NSService getService() {
            return NSService.this;
        }
    }

    private void updateNotification(final String notiState) {
        // The whole notification is rebuilt on each call. startForeground with id 1 replaces any
        // earlier one.
        Notification noti = new NotificationCompat.Builder(this).build();
        noti.icon = net.meltetia.nscore.R.drawable.noti_icon;
        noti.flags |= Notification.FLAG_NO_CLEAR;
        noti.flags |= Notification.FLAG_ONGOING_EVENT;
        // Inflate the notification layout as RemoteViews
        RemoteViews notiView = new RemoteViews(getPackageName(),
                net.meltetia.nscore.R.layout.ns_notification);
        //title & icon
        notiView.setImageViewResource(net.meltetia.nscore.R.id.ivNotiIcon,
                net.meltetia.nscore.R.drawable.ic_meltetia);

        if(connectionError)
        {
            notiView.setTextViewText(net.meltetia.nscore.R.id.tvNotiTitle, getString(net.meltetia.nscore.R.string.connection_error));
        }
        else
        {
            notiView.setTextViewText(net.meltetia.nscore.R.id.tvNotiTitle, title);
        }

        //Implicit Intent (특정 액션에 대해 인텐트 리시버가 일치되는 경우 처리)
        Intent playIntent = new Intent("net.meltetia.nscore.NOTI_ACTION_PLAY");
        Intent exitIntent = new Intent("net.meltetia.nscore.NOTI_ACTION_EXIT");

        // Both PendingIntents use request code 0 but carry different actions, so Android keeps
        // them distinct.
        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(
                context, 0,
                playIntent, 0);
        PendingIntent pendingExitIntent = PendingIntent.getBroadcast(
                context, 0,
                exitIntent, 0);

        notiView.setOnClickPendingIntent(net.meltetia.nscore.R.id.ibNotiPlayPause, pendingPlayIntent);
        notiView.setOnClickPendingIntent(net.meltetia.nscore.R.id.ibNotiCancel, pendingExitIntent);
        // The connecting state hides the play/pause button and shows the progress bar. The other
        // two states swap the button icon.
        switch (notiState) {
            case "net.meltetia.nscore.NOTI_STATE_PLAYING": {
                notiView.setImageViewResource(net.meltetia.nscore.R.id.ibNotiPlayPause,
                        net.meltetia.nscore.R.drawable.noti_pause_unselect);
                notiView.setViewVisibility(net.meltetia.nscore.R.id.ibNotiPlayPause, View.VISIBLE);
                notiView.setViewVisibility(net.meltetia.nscore.R.id.pbNotiConnecting, View.INVISIBLE);
                break;
            }
            case "net.meltetia.nscore.NOTI_STATE_STOPPED": {
                notiView.setImageViewResource(net.meltetia.nscore.R.id.ibNotiPlayPause,
                        net.meltetia.nscore.R.drawable.noti_play_unselect);
                notiView.setViewVisibility(net.meltetia.nscore.R.id.ibNotiPlayPause, View.VISIBLE);
                notiView.setViewVisibility(net.meltetia.nscore.R.id.pbNotiConnecting, View.INVISIBLE);
                break;
            }
            case "net.meltetia.nscore.NOTI_STATE_CONNECTING": {
                notiView.setViewVisibility(net.meltetia.nscore.R.id.ibNotiPlayPause, View.INVISIBLE);
                notiView.setViewVisibility(net.meltetia.nscore.R.id.pbNotiConnecting, View.VISIBLE);
                break;
            }
        }
        noti.contentView = notiView;
        noti.contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, activityClass), 0);
        //foreground service and notification
        startForeground(1, noti);
    }

    /**
     * Keeps repeated onStartCommand calls from registering the receiver twice.
     */
    private boolean receiverRegistered = false;

    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws NullPointerException, hence the early return.
            if( intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "net.meltetia.nscore.NOTI_ACTION_PLAY":
                    // The notification's play button toggles: it restarts with the last stored
                    // parameters or stops.
                    if (!playing) {
                        play(title, passEnable, passwd, host, group, port);
                    } else {
                        stop();
                    }
                    break;
                case "net.meltetia.nscore.NOTI_ACTION_EXIT":
                    stop();
                    shutdown();
                    break;
            }
        }
    };

    /**
     * Both onConnected and onDownloadFinished call this to report the track and show the playing
     * notification.
     */
    private void startPlayback()
    {
        callback.onTrackChanged(title, host, group, port);
        playing = true;
        updateNotification("net.meltetia.nscore.NOTI_STATE_PLAYING");
    }

    private void releaseAdPlayer()
    {
        // Nulling the field after stop means a second release call does nothing.
        if(adPlayer != null)
        {
            adPlayer.stop();
            adPlayer = null;
        }
    }

    private void releaseImageSwitcher()
    {
        if(imageSwitcher != null)
        {
            imageSwitcher.stop();
            imageSwitcher = null;
        }
    }

    /**
     * AdPlayer events arrive here because onDownloadFinished registers this service as its
     * listener.
     */
    @Override
    public void onAdStarted()
    {
        callback.onAdStarted();
        adsActive = true;
    }

    @Override
    public void onImageChanged(String image)
    {
        callback.onImageChanged(image);
    }

    public void play(final String title,
                     final String passEnable,
                     final String passwd,
                     final String host,
                     final String group,
                     final String port)
    {
        // Ignored while already playing. The parameters are stored so the notification's play
        // button can reuse them.
        if(!playing)
        {
            System.out.println("NSService NSService :: play");
            try {
                // A notification failure does not stop the session from being set up.
                updateNotification("net.meltetia.nscore.NOTI_STATE_CONNECTING");
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.title = title;
            this.passEnable = passEnable;
            this.passwd = passwd;
            this.host = host;
            this.group = group;
            this.port = port;

            // The connector is created here but started only in onAdFinished.
            connector = new StreamingClient(context, host, group, port);
            connector.setListener(new StreamingClient.ConnectionListener() {
                @Override
                public void onConnected() {
                    connectionError = false;
                    // A connector that stop() already dropped may still report in.
                    if(!playing && connector != null)
                    {
                        startPlayback();
                    }
                }
                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                    connectionError = true;
                    releaseAdPlayer();
                    releaseImageSwitcher();
                    updateNotification("net.meltetia.nscore.NOTI_STATE_STOPPED");
                    playing = false;
                }
            });

            //DOWNLOAD FTP FILES
            ftpClient = new FtpDownloader(NSService.this, host);
            // context is this service, set in onCreate, so the cast succeeds and download events
            // reach this object's listener methods.
            ftpClient.setListener((FtpDownloader.DownloadListener)context);
            ftpClient.start();
        }
    }

    public void setCallback(ServiceCallback callback)
    {
        this.callback = callback;
    }

    /**
     * FtpDownloader reports both file lists before it calls onDownloadFinished, so the lists are
     * set by the time that method reads them.
     */
    @Override
    public void onAudioFilesReady(String[] audios)
    {
        this.audioFiles = audios;
    }

    /**
     * Reached when the ad ends, or called directly when the ad is skipped. In either case the
     * stream starts here.
     */
    @Override
    public void onAdFinished()
    {
        callback.onAdFinished();
        // AdPlayer has already released its MediaPlayer, so only the reference is dropped.
        adPlayer = null;
        connector.start();
        adsStopped = true;
        adsActive = false;
    }

    @Override
    public void onImageFilesReady(String[] images)
    {
        this.imageFiles = images;
    }

    @Override
    public void onDownloadFinished()
    {
        // stop() drops ftpClient, and a download that ends after it starts nothing.
        if(ftpClient == null)
            return;
        if(!adsStopped)
        {
            adPlayer = new AdPlayer(context);
            // After a failed download audioFiles is null. AdPlayer.play then reports finished at
            // once, so the connector still starts.
            adPlayer.setListener((AdPlayer.AdPlayerListener) context);
            adPlayer.play(audioFiles);
        }
        else
        {
            onAdFinished();
        }
        imageSwitcher = new ImageSwitcher(context);
        imageSwitcher.setListener((ImageSwitcher.ImageListener)context);
        // Images switch every 3000 ms instead of the switcher's default of 5000.
        imageSwitcher.setInterval(3000);
        imageSwitcher.start(imageFiles);

        // Enters the playing state without waiting for onConnected, unless the connector has
        // already reported an error.
        if(!connectionError)
        {
            startPlayback();
        }
    }

    public void stop()
    {
        System.out.println("NSService NSService :: stop");
        releaseAdPlayer();
        releaseImageSwitcher();
        if(connector != null)
        {
            connector.stop();
            connector = null;
        }
        // Only the reference is dropped. The download thread keeps running, and its
        // onDownloadFinished returns early because the field is null.
        if(ftpClient != null)
        {
            ftpClient = null;
        }
        callback.onStopped();
        playing = false;
        try {
            updateNotification("net.meltetia.nscore.NOTI_STATE_STOPPED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutdown()
    {
        adsStopped = false;
        stopSelf();
        // System.exit ends the whole app process immediately after the service asks to stop.
        System.exit(0);
    }

    public String getCurrentImage()
    {
        // Returns "" when no ad images are rotating.
        return imageSwitcher == null ? "" : imageSwitcher.getCurrentImage();
    }

    public String getTitle()
    {
        return title;
    }

    public String getPassEnable()
    {
        return passEnable;
    }

    public String getPasswd()
    {
        return passwd;
    }

    public String getHost()
    {
        return host;
    }

    public String getGroup()
    {
        return group;
    }

    public String getPort()
    {
        return port;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        System.out.println("NSService NSService :: onBind");
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        System.out.println("NSService NSService :: onCreate");
        // play and onDownloadFinished use this context, so it must be set before they run.
        context = this;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        System.out.println("NSService NSService :: onDestroy");
        playing = false;
        stop();
        try {
            // Unregistering a receiver that was never registered throws, which is caught here.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        System.out.println("NSService NSService :: onStartCommand");
        // NSClient's intent carries this extra. If lookup fails, activityClass keeps its previous
        // value.
        String className = "";
        try {
            className = intent.getStringExtra("CLASS_NAME");
        } catch (Exception e) {
        }
        try {
            activityClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.meltetia.nscore.NOTI_ACTION_PLAY");
        filter.addAction("net.meltetia.nscore.NOTI_ACTION_EXIT");
        if(!receiverRegistered)
            registerReceiver(notificationReceiver, filter);
        receiverRegistered = true;
        // START_NOT_STICKY keeps Android from recreating the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        System.out.println("NSService NSService :: onUnbind");
        return super.onUnbind(intent);
    }
}
