package net.meltetia.ubisound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.meltetia.nscore.NSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android system's part that Robolectric leaves out, for the start command and the tests:
 * creates NSService when the app starts or binds it and reports it running, launches the
 * activities the app starts and resumes the one below a finished one, gives the device a Wi-Fi
 * connection whose DHCP info points at loopback, and grants what the user would grant. Its clock
 * follows real time, MediaPlayer learns a WAV file's duration as a device's decoder would, and the
 * PCM the app writes to an AudioTrack is kept for the tests to read.
 */
public class AndroidSystem {
    static final String SERVICE_ACTION = "net.meltetia.nscore.service";
    /** 127.0.0.1 and 255.0.0.0 as DhcpInfo holds them, lowest byte first. */
    static final int LOOPBACK = 0x0100007f;
    static final int LOOPBACK_MASK = 0x000000ff;

    public final Application app;
    /** Intents for activities outside the app, such as the system's settings screens. */
    public final List<Intent> systemScreens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ServiceController<NSService> service;
    private int startId;
    private long lastTick = System.currentTimeMillis();

    public AndroidSystem() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps these in static fields, which outlive a test.
        MainActivity.appContext = null;
        LaunchScreen.currentActivity = null;
        ServiceCalls.system = this;
        PcmOutput.written.clear();
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.netmask = LOOPBACK_MASK;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
        wifiManager().setWifiEnabled(true);
        shadowOf(wifiManager()).setScanResults(new ArrayList<ScanResult>());
    }

    public WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** The user grants every permission the app asks for. */
    public void grantAll() throws PackageManager.NameNotFoundException {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
    }

    public void exemptFromBatteryOptimizations(boolean exempt) {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    public void setLocationEnabled(boolean enabled) {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** The Wi-Fi supplicant reports a new state. */
    public void supplicant(SupplicantState state) {
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
        settle();
    }

    /** A scan has found these networks: each is ssid, bssid, capabilities and level in dBm. */
    public void scanFound(Object[]... networks) {
        List<ScanResult> results = new ArrayList<>();
        for (Object[] network : networks) {
            results.add(ShadowScanResult.newInstance((String) network[0], (String) network[1],
                    (String) network[2], (Integer) network[3], 2437));
        }
        shadowOf(wifiManager()).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
    }

    /** The device has joined the network ssid/bssid: connection info and CONNECTIVITY_ACTION. */
    public void wifiConnected(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** A finger presses (ACTION_DOWN) or lifts (ACTION_UP) on the view. */
    public void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** A finger presses the view and lifts. */
    public void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        settle();
    }

    /**
     * Runs the action with System.exit turned into a SecurityException, so an app that exits does
     * not end the test JVM; tells whether it tried to exit.
     */
    @SuppressWarnings("removal")
    public static boolean triesToExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Stops the service as the system would when the app goes, so no stream outlives a test. */
    public void close() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Starts an activity as the launcher would and returns it resumed. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    private <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<? extends Activity> below = top();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        activities.add(controller);
        controller.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        return controller.get();
    }

    /** The user leaves the system screen that the app opened, and the app's top screen resumes. */
    public void returnFromSystemScreen() {
        top().pause().resume();
        settle();
    }

    /** The activity on top, or null. */
    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The running NSService, or null. */
    public NSService service() {
        return service == null ? null : service.get();
    }

    /** Runs what the system and the main thread have pending, once. */
    public void settle() {
        for (int round = 0; round < 10; round++) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
            lastTick = now;
            if (!(runServices() | runActivities())) {
                return;
            }
        }
    }

    /** Settles until the condition holds, failing after timeoutMillis. */
    public void await(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean runActivities() {
        boolean busy = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    launch(Class.forName(component.getClassName()).asSubclass(Activity.class), next);
                    busy = true;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                systemScreens.add(next);
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == activities.size() - 1;
            activities.remove(i);
            controller.pause().stop().destroy();
            if (wasTop && top() != null) {
                top().restart().resume();
            }
            busy = true;
        }
        return busy;
    }

    private boolean runServices() {
        boolean stopped = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped |= SERVICE_ACTION.equals(intent.getAction());
        }
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            ServiceController<NSService> ending = service;
            service = null;
            setRunning(false);
            ending.destroy();
            return true;
        }
        return false;
    }

    /**
     * The app called startService or bindService. Robolectric hands a binding the binder known at
     * the call, so the service is created at once; onStartCommand follows on the main thread.
     */
    private void serviceCall(final Intent intent, boolean start) {
        if (!SERVICE_ACTION.equals(intent.getAction())) {
            return;
        }
        if (service == null) {
            create(intent);
        }
        if (start) {
            final NSService started = service.get();
            new Handler(Looper.getMainLooper()).post(() -> started.onStartCommand(intent, 0, ++startId));
        }
    }

    /** Runs the lifecycle calls itself: the controller's would idle the looper this runs on. */
    private void create(Intent intent) {
        service = Robolectric.buildService(NSService.class, intent);
        service.get().onCreate();
        ComponentName name = new ComponentName(app, NSService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
        setRunning(true);
    }

    private void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, NSService.class);
            services.add(info);
        }
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(services);
    }

    /** What a media decoder reports for one of the app's ad files: a WAV file's duration. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        File[] ads = new File(app.getApplicationInfo().dataDir, "ads").listFiles();
        for (File file : ads == null ? new File[0] : ads) {
            String path = app.getApplicationInfo().dataDir + "/ads/" + file.getName();
            if (file.getName().endsWith(".wav") && DataSource.toDataSource(path).equals(source)) {
                try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                    wav.seek(28);
                    int bytesPerSecond = Integer.reverseBytes(wav.readInt());
                    return new ShadowMediaPlayer.MediaInfo(
                            (int) ((file.length() - 44) * 1000 / bytesPerSecond), 0);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** All PCM written to AudioTracks since this system started, in order. */
    public short[] pcm() {
        synchronized (PcmOutput.written) {
            int length = 0;
            for (short[] chunk : PcmOutput.written) {
                length += chunk.length;
            }
            short[] all = new short[length];
            int at = 0;
            for (short[] chunk : PcmOutput.written) {
                System.arraycopy(chunk, 0, all, at, chunk.length);
                at += chunk.length;
            }
            return all;
        }
    }

    /** Keeps what the app writes to an AudioTrack as 16-bit PCM, as a device's speaker takes it. */
    @Implements(AudioTrack.class)
    public static class PcmOutput extends ShadowAudioTrack {
        static final List<short[]> written = Collections.synchronizedList(new ArrayList<short[]>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** Hands the app's startService and bindService calls to the system. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceCalls extends ShadowContextImpl {
        static AndroidSystem system;

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            system.serviceCall(service, true);
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            system.serviceCall(service, false);
            return super.bindService(service, connection, flags);
        }
    }
}
