/*
 * Client-side handle for NSService. It starts and binds the service with an intent that carries
 * the activity class name, relays the service's events to a ClientListener, and exposes the
 * service's state. play stores the stream parameters, starts and binds the service, then waits on
 * a separate thread until the connection supplies the service reference before asking it to play.
 * On connection, onServiceConnected copies the service's current track fields back and reports
 * them through the TrackListener. A client that reconnects to a running service therefore sees its
 * current state.
 */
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
    private String passEnable = "";
    private String passwd = "";
    private String host = "";
    private String group = "";
    private String port = "";

    /**
     * The no-op default lets callbacks fire before setListener is called.
     */
    ClientListener listener = new ClientListener() {
        @Override
        public void onError(Exception e) {}

        @Override
        public void onImageChanged(String s) {}

        @Override
        public void onTrackChanged(String title, String host, String group, String port) {}

        @Override
        public void onAdStarted() {}

        @Override
        public void onAdFinished() {}

        @Override
        public void onStopped() {}
    };
    public interface ClientListener
    {
        void onTrackChanged(String title, String host, String group, String port);
        void onAdStarted();
        void onAdFinished();
        void onStopped();
        void onError(Exception e);
        void onImageChanged(String s);
    }

    TrackListener trackListener = new TrackListener() {
        @Override
        public void onTrackChanged(String title, String host, String group, String port) {}
    };
    public interface TrackListener
    {
        void onTrackChanged(String title, String host, String group, String port);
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
        // The action together with setPackage confines the intent to this app. CLASS_NAME is read
        // by NSService.onStartCommand to choose the activity opened by a notification tap.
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
            // bound only turns true in onServiceConnected, which arrives asynchronously, so calls
            // made before then still start the service.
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
                     final String passEnable,
                     final String passwd,
                     final String host,
                     final String group,
                     final String port)
    {
        this.title = title;
        this.passEnable = passEnable;
        this.passwd = passwd;
        this.host = host;
        this.group = group;
        this.port = port;
        startService();
        bindService();
        // Binding completes asynchronously, so a new thread polls the volatile service field until
        // onServiceConnected sets it. The playing check keeps a stream that is already running
        // from being restarted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(service == null)
                {

                }
                if(!service.playing)
                {
                    service.play(title, passEnable, passwd, host, group, port);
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
                // BIND_AUTO_CREATE creates the service for the binding if it is not already
                // running.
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

    /**
     * Relays each NSService event unchanged to whatever listener is current. It is handed to the
     * service in onServiceConnected.
     */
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
        public void onTrackChanged(String title, String host, String group, String port)
        {
            listener.onTrackChanged(title, host, group, port);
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

    /**
     * Stops the stream and unbinds but leaves the service running. The service field keeps its
     * reference, so isPlaying and getTitle still read the stopped service.
     */
    public void stopPlayback()
    {
        if(service != null)
        {
            service.stop();
            bound = false;
            unbindService();
        }
    }

    /**
     * Unbinds, then stops the service. The field is cleared here because Android does not call
     * onServiceDisconnected for a normal unbind.
     */
    public void release()
    {
        if(service != null)
        {
            unbindService();
            stopService();

            service = null;
        }
    }

    /**
     * Returns false until the service has bound.
     */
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
            // The cast works only for in-process binding, since LocalBinder hands back the service
            // object itself.
            NSClient.this.service = ((NSService.LocalBinder)service).getService();
            NSClient.this.service.setCallback(serviceCallback);
            //Sync Track List
            title = NSClient.this.service.getTitle();
            passEnable = NSClient.this.service.getPassEnable();
            passwd = NSClient.this.service.getPasswd();
            host = NSClient.this.service.getHost();
            group = NSClient.this.service.getGroup();
            port = NSClient.this.service.getPort();
            trackListener.onTrackChanged(title, host, group, port);

            // Reports the ad image currently shown so a newly attached client can display it
            // without waiting for the next switch.
            listener.onImageChanged(NSClient.this.service.getCurrentImage());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("NSCore :: onServiceDisconnected");
            // Android calls this only when the service's process ends unexpectedly, not after
            // unbindService.
            bound = false;
            NSClient.this.service = null;
        }
    };
}
