package net.meltetia.nscore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.meltetia.nscore.exception.UnsupportedDeviceException;

public class NSClient {
    private String serviceClassName;

    private Context context;
    private volatile NSService service;
    private WifiController settings = null;

    private boolean bound = false;

    private String title = "";
    private String artist = "";
    private String album = "";
    private String host = "";
    private String username = "";
    private String password = "";

    ClientListener listener = new ClientListener() {
        @Override
        public void onError(Exception e) {}

        @Override
        public void onImageChanged(String s) {}

        @Override
        public void onTrackChanged(String title, String address, String user, String pass) {}

        @Override
        public void onAdStarted() {}

        @Override
        public void onAdFinished() {}

        @Override
        public void onStopped() {}
    };
    public interface ClientListener
    {
        void onTrackChanged(String title, String address, String user, String pass);
        void onAdStarted();
        void onAdFinished();
        void onStopped();
        void onError(Exception e);
        void onImageChanged(String s);
    }

    TrackListener trackListener = new TrackListener() {
        @Override
        public void onTrackChanged(String title, String address, String user, String pass) {}
    };
    public interface TrackListener
    {
        void onTrackChanged(String title, String address, String user, String pass);
    }

    public NSClient(Context c, String serviceClassName)
    {
        settings = new WifiController(c);
        this.serviceClassName = serviceClassName;
        this.context = c;
        try {
            NsUtils.verifyDeviceSupport();
        } catch (UnsupportedDeviceException e) {
            listener.onError(e);
        }
    }

    private Intent createServiceIntent()
    {
        Intent intent = new Intent()
                .setAction("net.meltetia.nscore.service");

        intent.setPackage(context.getPackageName());
        intent.putExtra("CLASS_NAME", serviceClassName);
        return intent;
    }

    public void startService()
    {
        try
        {
            if(!bound)
            {
                context.startService(createServiceIntent());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void play(final String title,
                     final String artist,
                     final String album,
                     final String host,
                     final String username,
                     final String password)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.host = host;
        this.username = username;
        this.password = password;
        startService();
        bindService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(service == null)
                {

                }
                if(!service.playing)
                {
                    service.play(title, artist, album, host, username, password);
                }
            }
        }).start();
    }

    public void setListener(ClientListener l)
    {
        listener = l;
    }

    public void setTrackListener(TrackListener l)
    {
        trackListener = l;
    }

    public void bindService()
    {
        try
        {
            if(!bound)
            {
                context.bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isBound()
    {
        return bound;
    }

    public void unbindService()
    {
        try
        {
            context.unbindService(connection);
            bound = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void stopService()
    {
        context.stopService(createServiceIntent());
    }

    public WifiController getSettings()
    {
        return settings;
    }

    NSService.ServiceCallback serviceCallback = new NSService.ServiceCallback()
    {
        @Override
        public void onAdStarted()
        {
            listener.onAdStarted();
        }

        @Override
        public void onError(Exception e)
        {
            listener.onError(e);
        }

        @Override
        public void onImageChanged(String s)
        {
            listener.onImageChanged(s);
        }

        @Override
        public void onTrackChanged(String title, String address, String user, String pass)
        {
            listener.onTrackChanged(title, address, user, pass);
        }

        @Override
        public void onAdFinished()
        {
            listener.onAdFinished();
        }

        @Override
        public void onStopped()
        {
            listener.onStopped();
        }
    };

    public void stopPlayback()
    {
        if(service != null)
        {
            service.stop();
            bound = false;
            unbindService();
        }
    }

    public void release()
    {
        if(service != null)
        {
            unbindService();
            stopService();

            service = null;
        }
    }

    public boolean isPlaying()
    {
        return service == null ? false : service.playing;
    }

    public boolean isAdsActive()
    {
        return service == null ? false : service.adsActive;
    }

    public String getTitle()
    {
        return service == null ? "" : service.getTitle();
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            System.out.println("NSCore :: onServiceConnected");
            bound = true;
            NSClient.this.service = ((NSService.LocalBinder)service).getService();
            NSClient.this.service.setCallback(serviceCallback);
            //Sync Track List
            title = NSClient.this.service.getTitle();
            artist = NSClient.this.service.getArtist();
            album = NSClient.this.service.getAlbum();
            host = NSClient.this.service.getHost();
            username = NSClient.this.service.getUsername();
            password = NSClient.this.service.getPassword();
            trackListener.onTrackChanged(title, host, username, password);

            listener.onImageChanged(NSClient.this.service.getCurrentImage());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("NSCore :: onServiceDisconnected");
            bound = false;
            NSClient.this.service = null;
        }
    };
}
