/*
 * Drives the splash screen, LaunchScreen, through AndroidSystem, which grants permissions, opens
 * activities and runs the main looper in real time. Each test sets permissions and the
 * battery-optimization exemption before launching, then settles or waits and checks what the user
 * sees: the main screen, a denial toast, the explanation dialog followed by the system's exemption
 * prompt, or a toast for an unsupported device. The device check is replaced through a Robolectric
 * shadow on NsUtils.
 */
package net.meltetia.ubisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import net.meltetia.nscore.NsUtils;
import net.meltetia.nscore.exception.UnsupportedDeviceException;
import net.meltetia.ubisound.dialogs.PermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AndroidSystem system;

    @Before
    public void setUp() {
        // A new AndroidSystem clears the static state the app keeps, so tests do not see each
        // other's activities.
        system = new AndroidSystem();
    }

    @Test
    public void grantedLaunchOpensMainScreen() throws Exception {
        // With permissions granted and the exemption set, neither dialog nor prompt stands in the
        // way.
        system.grantAll();
        system.exemptFromBatteryOptimizations(true);
        LaunchScreen launch = system.launch(LaunchScreen.class);
        assertEquals(launch.getString(R.string.app_name),
                ((TextView) launch.findViewById(R.id.tvAppName)).getText().toString());

        // Moving on to MainActivity takes settling rounds of a looper that follows real time, so
        // the test polls for up to 5000 ms rather than settling once.
        system.await("main screen", 5000, () -> system.current() instanceof MainActivity);

        MainActivity main = (MainActivity) system.current();
        assertEquals(main.getString(R.string.select_nSound),
                ((TextView) main.findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void deniedPermissionGivesToastAndNoMainScreen() throws Exception {
        // grantAll is not called here, so the app's permission requests are refused.
        system.exemptFromBatteryOptimizations(true);
        LaunchScreen launch = system.launch(LaunchScreen.class);
        system.settle();

        assertEquals(launch.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // The looper idles for the real time elapsed, so after 700 ms any work posted that far
        // ahead has run, and the main screen must still be absent.
        Thread.sleep(700);
        system.settle();
        assertFalse(system.current() instanceof MainActivity);
    }

    @Test
    public void withoutBatteryExemptionTheExplanationComesFirst() throws Exception {
        system.grantAll();
        system.launch(LaunchScreen.class);
        system.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        // Before OK is pressed, no system screen has been opened.
        assertTrue(system.systemScreens.isEmpty());

        dialog.findViewById(R.id.btn_PermissionOK).performClick();
        system.settle();
        // The first screen opened outside the app is the request to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                system.systemScreens.get(0).getAction());
        assertFalse(system.current() instanceof MainActivity);

        // Declining the exemption there still leads on to the permissions, and the prompt is not
        // opened again.
        system.returnFromSystemScreen();
        system.await("main screen", 5000, () -> system.current() instanceof MainActivity);
        assertEquals(1, system.systemScreens.size());
    }

    /** A device whose support check fails. */
    @Implements(NsUtils.class)
    public static class UnsupportedDevice {
        /**
         * Replaces NsUtils.verifyDeviceSupport so that it always throws.
         */
        @Implementation
        public static void verifyDeviceSupport() throws UnsupportedDeviceException {
            throw new UnsupportedDeviceException("unsupported");
        }
    }

    /**
     * instrumentedPackages has Robolectric instrument NsUtils so the UnsupportedDevice shadow
     * takes effect.
     */
    @Test
    @Config(shadows = UnsupportedDevice.class, instrumentedPackages = "net.meltetia.nscore.NsUtils")
    public void unsupportedDeviceClosesTheSplashWithoutGoingOn() throws Exception {
        system.grantAll();
        system.exemptFromBatteryOptimizations(true);
        LaunchScreen launch = system.launch(LaunchScreen.class);

        // The toast and the finish happen during launch itself, before any settle.
        assertEquals(launch.getString(R.string.not_supported_device), ShadowToast.getTextOfLatestToast());
        assertTrue(launch.isFinishing());
        Thread.sleep(700);
        system.settle();
        assertFalse(system.current() instanceof MainActivity);
    }
}
