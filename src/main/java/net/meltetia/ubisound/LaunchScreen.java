/*
 * Splash activity that gates the app's start. On each resume it either forwards straight to
 * MainActivity, when MainActivity.appContext is already set, or shows the launch layout. In that
 * second case it checks device support, then asks for a battery optimization exemption and then
 * for runtime permissions. Only a granted permission result leads on, starting MainActivity from a
 * background thread after a 500 ms pause. batteryDialogDismissed and permissionDialog carry the
 * flow across resumes, because returning from the system prompt triggers onResume again. The
 * static currentActivity is set on each resume before the battery steps read the package name from
 * it.
 */
package net.meltetia.ubisound;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

import net.meltetia.nscore.NsUtils;
import net.meltetia.nscore.exception.UnsupportedDeviceException;
import net.meltetia.ubisound.dialogs.PermissionDialog;
import net.meltetia.ubisound.settings.LocaleManager;
import net.meltetia.ubisound.settings.ThemeManager;

public class LaunchScreen extends AppCompatActivity {
    final int delayMillis = 500;
    TextView appNameView, versionView;
    Thread splashThread = null;
    PermissionDialog permissionDialog = null;
    boolean batteryDialogDismissed = false;

    /**
     * Static, so it outlives this instance; onResume assigns it before
     * requestBatteryOptimizationExemption reads it, and that method would throw
     * NullPointerException if it ran first.
     */
    public static Context currentActivity;

    /**
     * A grant starts MainActivity after delayMillis. A denial only shows a toast and leaves the
     * user on this screen, and the next resume runs the request flow again.
     */
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {

            try {
                startMainAfterDelay(delayMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(LaunchScreen.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The body runs only while FIRST_RUN is unset or false, so the home-screen shortcut broadcast
     * goes out once until the app's data is cleared. commit writes the flag before returning. The
     * shortcut relaunches this activity.
     */
    private void createShortcut(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean("FIRST_RUN", false)) {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(this, getClass().getName());
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_meltetia);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            this.sendBroadcast(intent);
            editor.putBoolean("FIRST_RUN", true);
            editor.commit();
        }
    }

    /**
     * Sleeps on a new thread so the UI thread stays free during the pause. The finally block
     * starts MainActivity even if the sleep is interrupted; this activity is not finished here.
     */
    private void startMainAfterDelay(final int delayTimer) {
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(delayTimer);
                } catch (Exception e) {
                    Log.d("N-Sound/LaunchScreen", e.toString());
                } finally {
                    Intent intent = new Intent(LaunchScreen.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        };
        splashThread.start();
    }

    /**
     * Saved theme values 1 and 3 pick the dark style and every other value picks the light one.
     * onCreate calls this before super.onCreate, so the theme is in place before any view is
     * built.
     */
    private void applyTheme() {
        ThemeManager manager = new ThemeManager(this);

        if (manager.getSavedTheme() == 1 || manager.getSavedTheme() == 3) {
            setTheme(R.style.AppcompatDarkNoActionBar);
        } else {
            setTheme(R.style.AppcompatLightNoActionBar);
        }
    }

    /**
     * TedPermission reports the result to permissionListener and shows permission_warning to a
     * user who refuses.
     */
    private void requestPermissions() {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        };

        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setDeniedMessage(getString(R.string.permission_warning))
                .setPermissions(permissions)
                .check();
    }

    /**
     * permitAll removes StrictMode's checks on the calling thread, here the main thread, so
     * network or disk access there is no longer flagged.
     */
    private void allowNetworkOnMainThread() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * On API 23+ the system exemption prompt opens if the app is not yet exempt. In that case
     * permissions are not requested here; the onResume after returning requests them. If the
     * power service is null, nothing happens.
     */
    private void requestBatteryOptimizationExemption() {
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            final String packageName = currentActivity.getPackageName();
            boolean isIgnoringOptimizations;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
                if (isIgnoringOptimizations) {
                    requestPermissions();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The package: URI names this app, so the system prompt asks about exempting
                    // this package.
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            } else {
                requestPermissions();
            }
        }
    }

    /**
     * Must run after setContentView, because both text views live in the launch layout. The
     * version shows as "v" plus versionName, so 1.4 becomes v1.4; if the package lookup fails, the
     * field is left blank.
     */
    public void showVersion() {
        appNameView = (TextView) findViewById(R.id.tvAppName);
        appNameView.setText(this.getString(R.string.app_name));

        versionView = (TextView) findViewById(R.id.tvVersion);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionView.setText("v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            versionView.setText("");
            Log.d("N-Sound/LaunchScreen", e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        // Runs on every create, but the FIRST_RUN flag lets it act only once.
        createShortcut(this);
    }

    @Override
    @SuppressLint("ObsoleteSdkInt")
    public void onResume() {
        super.onResume();
        // A non-null MainActivity.appContext skips every launch step: MainActivity is started and
        // this screen finishes.
        if (MainActivity.appContext != null) {
            startActivity(new Intent(LaunchScreen.this, MainActivity.class));
            finish();
        } else {
            // The layout and saved language are applied on every resume rather than in onCreate,
            // so they are set again after returning from the system prompt.
            setContentView(R.layout.launch_screen);
            currentActivity = this;

            LocaleManager localeManager = new LocaleManager();
            localeManager.applySavedLanguage(this);

            showVersion();

            try {
                // finish() only schedules closing, so each branch returns to skip the steps below.
                NsUtils.verifyDeviceSupport();
            } catch (UnsupportedDeviceException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.not_supported_device), Toast.LENGTH_LONG).show();
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }

            allowNetworkOnMainThread();

            // Starts as true, so below API 23, where the check is never called, the custom dialog
            // cannot be shown.
            boolean ignoringBatteryOptimizations = true;
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // If the power service is null, neither the dialog nor the permission request happens
            // on this resume.
            if (powerManager != null) {
                final String packageName = currentActivity.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
                // Shows the custom dialog only on API 23+ when the app is not yet exempt, the
                // dialog has not been dismissed before, and no dialog is open now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !batteryDialogDismissed && !ignoringBatteryOptimizations && permissionDialog == null) {
                    permissionDialog = new PermissionDialog(this);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.setCanceledOnTouchOutside(false);
                    permissionDialog.setCancelable(false);
                    permissionDialog.show();
                    permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissal moves on to the system prompt. The reset fields send later
                            // resumes to the else branch below, which goes on to the permissions
                            // whatever the user answered there.
                            requestBatteryOptimizationExemption();
                            batteryDialogDismissed = true;
                            permissionDialog = null;
                        }
                    });
                } else if (permissionDialog == null) {
                    if (batteryDialogDismissed)
                        requestPermissions();
                    else
                        requestBatteryOptimizationExemption();
                }
            }
        }
    }
}
