package net.meltetia.ubisound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Does the Android system's part that Robolectric leaves out, for the start command and the tests:
 * creates NSService when the app starts or binds it and reports it running, launches the
 * activities the app starts and resumes the one below a finished one, gives the device a Wi-Fi
 * connection whose DHCP info points at loopback, and grants what the user would grant.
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

    public AndroidSystem() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps these in static fields, which outlive a test.
        MainActivity.appContext = null;
        LaunchScreen.currentActivity = null;
        ServiceStarts.started.clear();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.netmask = LOOPBACK_MASK;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
        wifiManager().setWifiEnabled(true);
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
            shadowOf(Looper.getMainLooper()).idle();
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
        ShadowApplication shadowApp = shadowOf(app);
        while ((next = shadowApp.getNextStartedActivity()) != null) {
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
        boolean busy = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Robolectric lists started and bound intents alike; either creates the service.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (SERVICE_ACTION.equals(intent.getAction()) && service == null) {
                create(intent);
                busy = true;
            }
        }
        List<Intent> starts;
        synchronized (ServiceStarts.started) {
            starts = new ArrayList<>(ServiceStarts.started);
            ServiceStarts.started.clear();
        }
        for (Intent start : starts) {
            if (SERVICE_ACTION.equals(start.getAction())) {
                if (service == null) {
                    create(start);
                }
                service.startCommand(0, ++startId);
                busy = true;
            }
        }
        boolean stopped = false;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stopped |= SERVICE_ACTION.equals(intent.getAction());
        }
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            ServiceController<NSService> ending = service;
            service = null;
            setRunning(false);
            ending.destroy();
            busy = true;
        }
        return busy;
    }

    private void create(Intent intent) {
        service = Robolectric.buildService(NSService.class, intent).create();
        ComponentName name = new ComponentName(app, NSService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, name, service.get().onBind(intent));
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

    /** Notes each startService call, which Robolectric lists together with bindService calls. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceStarts extends ShadowContextImpl {
        static final List<Intent> started = Collections.synchronizedList(new ArrayList<Intent>());

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            started.add(service);
            return super.startService(service);
        }
    }
}
