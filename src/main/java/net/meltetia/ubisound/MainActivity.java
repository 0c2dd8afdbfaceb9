/*
 * Main screen of the player: the user picks a Wi-Fi network, then a stream server on it, and
 * starts or stops audio playback through an NSClient. onCreate binds the views, and
 * initStreamService creates the client and registers call-state, audio-focus and
 * Wi-Fi/connectivity listeners; onResume then applies the theme, the preferences, the buttons and
 * the status text. wifiReceiver drives the connection flow: supplicant states update the Wi-Fi
 * list dialog and open a password prompt after an authentication failure, and a connection the
 * dialog started saves the record and opens the server search dialog. Dismissing that dialog while
 * connected starts playback. The touch handler reads the wifiState and server fields that these
 * callbacks write, and the NSClient callbacks post their view changes through runOnUiThread.
 */
package net.meltetia.ubisound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ssomai.android.scalablelayout.ScalableLayout;

import net.meltetia.nscore.NSClient;
import net.meltetia.nscore.NSService;
import net.meltetia.nscore.NsUtils;
import net.meltetia.nscore.RecordStore;
import net.meltetia.nscore.WifiController;
import net.meltetia.ubisound.dialogs.GpsPromptDialog;
import net.meltetia.ubisound.dialogs.NsSearchDialog;
import net.meltetia.ubisound.dialogs.WifiListDialog;
import net.meltetia.ubisound.dialogs.WifiPasswordDialog;
import net.meltetia.ubisound.fragments.api.Flexible;
import net.meltetia.ubisound.settings.BackPressHandler;
import net.meltetia.ubisound.settings.ThemeManager;

/**
 * app main activity
 */

public class MainActivity extends AppCompatActivity implements View.OnTouchListener, NSClient.ClientListener {

    /**
     * Log tag shared by every Log call in this activity, including the ones in the receiver and
     * listeners.
     */
    private final static String TAG = "N-Sound/MainActivity";

    //Views and view variables
    TextView adTextView, messageView, debugView;
    ImageButton settingButton, playButton, listButton;
    ScalableLayout buttonLayout;
    LinearLayout fullBackground, buttonBackground, audioPlayingLayout;
    ImageView mainCover, imageCover, adCover;
    ProgressBar downloadProgress;

    //Variables
    String currentSsid = "";
    /**
     * Static reference set to this activity in onCreate. Dialogs, the receiver and the audio code
     * use it as their Context, and initStreamService casts it to ClientListener, so it must be set
     * before initStreamService runs.
     */
    public static Context appContext;

    //Wifi Service
    WifiController wifiController;
    /**
     * The Wi-Fi list dialog that is open, or null. The receiver dismisses it and sets it to null
     * after a disconnect it was processing, or after a connection it started.
     */
    WifiListDialog searchDialog;
    //Server authentication
    WifiPasswordDialog passwordDialog;

    //Stream Service
    NSClient streamController;

    /**
     * Server search dialog; its dismiss listener copies the selected server into the fields below
     * and starts playback.
     */
    NsSearchDialog networkDialog;

    //Themes
    ThemeManager themeHelper;

    //Exit
    BackPressHandler exitHandler;

    //Wifi and network objects
    SupplicantState wifiState;
    /**
     * Read in the CONNECTIVITY_ACTION branch to learn whether the Wi-Fi network is connected.
     */
    ConnectivityManager connectivityManager;

    //Incoming Call
    TelephonyManager telephonyManager;
    /**
     * Kept as a field so onDestroy can abandon audio focus with the same listener object that
     * requested it.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener;

    //Preferences
    SharedPreferences prefs;
    /**
     * Created in applyPreferences, which onResume calls before setupButtons and updateStatusView,
     * since both of those read prefs.
     */
    SharedPreferences.Editor prefsEditor;

    //Stream server info
    private String serverName = "";
    /**
     * The server fields start empty. They are filled when the server dialog closes while
     * connected, or by the track listener set in onResume. The play button passes them to
     * streamController.play exactly as they stand, so a tap before either source has run plays
     * with empty strings.
     */
    private String serverMac = "";
    private String serverPassEnable = "";
    private String serverPasswd = "";
    private String serverHost = "";
    private String multicastGroup = "";
    private String serverPort = "";

    /**
     * Cover image path reported by onImageChanged; an empty value makes updateStatusView fall back
     * to the theme's connect drawable.
     */
    String coverPath = "";

    /**
     * Set on FOUR_WAY_HANDSHAKE and cleared on SCANNING and GROUP_HANDSHAKE. If it is still true
     * when DISCONNECTED arrives, the receiver treats the drop as an authentication failure.
     */
    boolean handshakeDone = false;

    //Wifi Broadcast Group. Listens for changes in connection
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // One receiver handles three actions, registered in initStreamService: supplicant
            // state changes, scan results and connectivity changes.
            String action = intent.getAction();
            if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // This switch only logs the new state; the handling that matters follows the error
                // check below.
                switch (state) {
                    case UNINITIALIZED:
                        Log.i(TAG, "UNINITIALIZED");
                        break;
                    case INVALID:
                        Log.i(TAG, "INVALID");
                        break;
                    case DISCONNECTED:
                        Log.i(TAG, "Disconnected");
                        break;
                    case INTERFACE_DISABLED:
                        Log.i(TAG, "INTERFACE_DISABLED");
                        break;
                    case INACTIVE:
                        Log.i(TAG, "INACTIVE");
                        break;
                    case DORMANT:
                        Log.i(TAG, "DORMANT");
                        break;
                    case SCANNING:
                        Log.i(TAG, "SCANNING");
                        break;
                    case AUTHENTICATING:
                        Log.i(TAG, "Authenticating...");
                        break;
                    case FOUR_WAY_HANDSHAKE:
                        Log.i(TAG, "FOUR_WAY_HANDSHAKE");
                        break;
                    case ASSOCIATING:
                        Log.i(TAG, "ASSOCIATING");
                        break;
                    case ASSOCIATED:
                        Log.i(TAG, "ASSOCIATED");
                        break;
                    case GROUP_HANDSHAKE:
                        Log.i(TAG, "GROUP_HANDSHAKE");
                        break;
                    case COMPLETED:
                        Log.i(TAG, "Connected");
                        break;
                    default:
                        Log.i(TAG, "Unknown");
                        break;
                }

                // -1 is the fallback when the broadcast carries no error extra. wifiState is
                // updated only when the error is not an authentication error.
                int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (supplicantError != WifiManager.ERROR_AUTHENTICATING) {

                    wifiState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Scanning shows the searching progress in the list dialog and forgets any
                    // earlier handshake, so a new attempt starts clean.
                    if(wifiState == SupplicantState.SCANNING){

                        if (searchDialog != null) {
                            searchDialog.showProgress(View.VISIBLE, getString(R.string.searching));
                        }
                        handshakeDone = false;
                    } else if (wifiState == SupplicantState.FOUR_WAY_HANDSHAKE) {
                        if (searchDialog != null) {
                        }
                        handshakeDone = true;
                    }
                    else if (wifiState == SupplicantState.GROUP_HANDSHAKE) {
                        handshakeDone = false;
                    } else if (wifiState == SupplicantState.DISCONNECTED) {
                        if (streamController != null) {
                            streamController.stopPlayback();
                        }
                        if (searchDialog != null && !searchDialog.isBusy() && searchDialog.isProcessing()) {
                            searchDialog.dismiss();
                            searchDialog = null;
                            showWifiDisabledSnackbar();
                        }
                        // Example: SCANNING, then ASSOCIATING, then FOUR_WAY_HANDSHAKE (flag set),
                        // then DISCONNECTED with no GROUP_HANDSHAKE. The error is forced to
                        // ERROR_AUTHENTICATING, so the password prompt below opens just as for a
                        // reported wrong password.
                        if (handshakeDone) {
                            supplicantError = WifiManager.ERROR_AUTHENTICATING;
                        }
                    } else if(wifiState != SupplicantState.COMPLETED){
                        if(searchDialog!=null) {
                            searchDialog.showProgress(View.INVISIBLE, "");
                        }
                    }
                }
                // The prompt opens only when none is already showing and a list dialog exists, so
                // repeated error broadcasts do not stack password dialogs.
                if (supplicantError == WifiManager.ERROR_AUTHENTICATING && passwordDialog == null && searchDialog != null) {
                    wifiState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Clearing busy and processing stops later broadcasts from treating the list
                    // dialog as mid-connection while the user types.
                    searchDialog.setBusy(false);
                    searchDialog.setProcessing(false, "");
                    passwordDialog = new WifiPasswordDialog(appContext);
                    passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    passwordDialog.setCanceledOnTouchOutside(false);
                    passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // On confirm, the connection is retried with the ssid, bssid and
                            // capabilities that wifiController holds and the newly typed password;
                            // on cancel, nothing is retried.
                            if (passwordDialog.isConfirmed()) {
                                String password = passwordDialog.getPassword();
                                searchDialog.setProcessing(true, appContext.getString(R.string.connecting));
                                searchDialog.connectToNetwork(wifiController.ssid, wifiController.bssid, wifiController.capabilities, password);
                            }
                            // Clearing the reference lets the next authentication failure open a
                            // fresh prompt.
                            passwordDialog = null;
                        }
                    });
                    passwordDialog.show();
                }
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // searchDialog may be null here, and the empty catch quietly ignores that case and
                // any other failure.
                try {
                    // The list is refreshed only while the dialog is waiting for results, and
                    // never during a connection attempt, so the list the user picked from is not
                    // redrawn.
                    if (searchDialog.isProcessing() || searchDialog.isProgressVisible()) {

                        if (!searchDialog.isConnecting()) {

                            searchDialog.refreshList();
                            searchDialog.setProcessing(false, "");
                            searchDialog.showProgress(View.INVISIBLE, "");
                        }
                    }
                } catch (Exception ex) {
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // Only the Wi-Fi network type is checked; changes on other networks pass through
                // without effect.
                NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean connected = ni.isConnected();
                if(connected) {
                    WifiInfo wi = wifiController.getWifiManager().getConnectionInfo();
                    String ssid = wi.getSSID();
                    if(!ssid.equals(currentSsid)) {
                        currentSsid = ssid;
                    }
                    if (searchDialog != null) {
                        // A busy dialog means this connection was started from the list dialog. A
                        // connection made elsewhere leaves the dialog open and does not open the
                        // server search.
                        if (searchDialog.isBusy()) {

                            searchDialog.dismiss();
                            searchDialog = null;

                            // The network is saved only when all four credentials held by
                            // wifiController are non-null.
                            RecordStore recordStore = new RecordStore(appContext);

                            if(wifiController!=null) {
                                if (wifiController.ssid != null && wifiController.bssid != null && wifiController.capabilities != null && wifiController.password != null) {
                                    recordStore.saveWifiRecord(wifiController.ssid, wifiController.bssid, wifiController.capabilities, wifiController.password);
                                }
                            }

                            // The previous client connection is released before the user picks a
                            // server in the search dialog.
                            if(streamController!=null) {
                                streamController.release();
                            }
                            showNetworkDialog();
                        }
                    }
                }
            }
            // wifiState keeps its last value across broadcasts, so after the first supplicant
            // event every later action, including scan and connectivity ones, is logged with it.
            if (wifiState != null) {
                wifiController.logSupplicantState(intent, wifiState);
            }
        }
    };

    /*
    * Stops the stream when a call rings or is answered.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Call states are acted on only while a stream plays. Ringing or an answered call
            // stops playback; returning to idle only logs and does not resume.
            if (isStreamActive()) {
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // when Idle i.e no call
                    Log.i(TAG, "CALL_STATE_IDLE");
                } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // when Ringing
                    Log.i(TAG, "CALL_STATE_RINGING : Incoming number " + incomingNumber);
                    if (streamController != null) {
                        streamController.stopPlayback();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // when Off hook i.e in call
                    Log.i(TAG, "CALL_STATE_OFFHOOK");
                    if (streamController != null) {
                        streamController.stopPlayback();
                    }
                }
            }
        }
    };

    /**
     * Request audio focus for music playback; a transient loss stops the stream
     */
    private void requestAudioFocus() {
        // Of the focus changes, only a transient loss stops playback. A permanent loss, a duckable
        // loss and every kind of gain only log.
        afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {

                        switch(focusChange){
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                Log.e(TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                Log.e(TAG,"AUDIOFOCUS_LOSS_TRANSIENT");

                                if(streamController!=null) {
                                    streamController.stopPlayback();
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                Log.e(TAG,"AUDIOFOCUS_LOSS");
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN:
                                Log.i(TAG,"AUDIOFOCUS_GAIN");
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                                Log.i(TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                                Log.i(TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                                break;
                        }
                    }
                };

        // The result of the focus request is not checked, so playback setup continues whether or
        // not focus was granted.
        AudioManager manager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        manager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

    }

    /**
    * Bind all the views to their id in the layout file
     */
    private void bindViews(){

        messageView = (TextView) findViewById(R.id.tvMsg);
        mainCover = (ImageView) findViewById(R.id.ivMainCover);
        imageCover = (ImageView) findViewById(R.id.ivImageCover);
        adCover = (ImageView) findViewById(R.id.ivAdCover);
        downloadProgress = (ProgressBar)findViewById(R.id.pbDownloading);
        fullBackground = (LinearLayout) findViewById(R.id.llFullBg);
        // The initial prompt text is what updateStatusView compares against to decide whether the
        // disconnected message should replace it.
        messageView.setText(getString(R.string.select_nSound));
        adTextView = (TextView)findViewById(R.id.tvAudioAd);
        audioPlayingLayout = (LinearLayout)findViewById(R.id.llAudioPlayingLayout);
        // The ad-playing banner starts hidden; onAdStarted and updateStatusView show it.
        audioPlayingLayout.setVisibility(View.INVISIBLE);
        debugView = (TextView)findViewById(R.id.tvDebug);
    }

    /**
     * Set up the stream client, the system services and the wifi receiver
     */
    private void initStreamService(){

        // Gives the package plus the local class name, for example
        // "net.meltetia.ubisound.MainActivity".
        String className = getPackageName().concat(".").concat(getLocalClassName());
        streamController = new NSClient(this, className);
        // appContext is this activity, set in onCreate just before this method runs. The cast
        // holds because the activity implements NSClient.ClientListener.
        streamController.setListener((NSClient.ClientListener) appContext);
        themeHelper = new ThemeManager(this);
        // The Wi-Fi controller comes from the client's settings, so the dialogs and the receiver
        // work on the same object the client holds.
        wifiController = streamController.getSettings();
        exitHandler = new BackPressHandler(MainActivity.this);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Registers the phone listener for call-state changes only; onDestroy unregisters it
            // with LISTEN_NONE.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        requestAudioFocus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            // A failed registration is only printed. The activity then runs without Wi-Fi updates,
            // and wifiState stays null.
            registerReceiver(wifiReceiver, filter);
        }
        catch (Exception ex){ex.printStackTrace();}
    }
    /**
     * Apply the updated preferences to the app
     */
    private void applyPreferences(){
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        prefsEditor = prefs.edit();
        // Keeps the screen on while the screen-lock preference is true and clears the flag
        // otherwise, so toggling the setting takes effect on the next resume.
        if(prefs.getBoolean("setting_screenlock", false)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Apply a theme to the app
     */
    private void applyThemeStyle(){

        ThemeManager themeManager = new ThemeManager(MainActivity.this);
        // Saved themes 1 and 3 use the dark style and every other value the light one;
        // setupButtons writes the saved value from the theme preference.
        setTheme((themeManager.getSavedTheme()  == 1 || themeManager.getSavedTheme() == 3)?R.style.AppcompatDarkNoActionBar:R.style.AppcompatLightNoActionBar);
    }

    /**
    * Update the UI according to the state of the stream
     */
    private void updateStatusView(){

        if (isStreamActive()) {

            // Display mode 0 always shows the connect drawable. Mode 1 shows the cover from
            // coverPath when one is known and the drawable otherwise. Any other value leaves the
            // cover as it was.
            if(prefs.getInt("setting_display", 1) == 0) {
                if(imageCover.getVisibility() == View.INVISIBLE) {
                    imageCover.setVisibility(View.VISIBLE);
                }
                imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_connect"));

            }
            else if(prefs.getInt("setting_display", 1) == 1) {
                if(coverPath !=null && !coverPath.equals("")) {
                    imageCover.setImageBitmap(NsUtils.loadAdImage(appContext,coverPath));
                }
                else{
                    imageCover.setVisibility(View.VISIBLE);
                    imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_connect"));
                }
            }
            playButton.setImageDrawable(themeHelper.loadThemeDrawable("pause_unselect"));
            // The message is the stream title followed by the connected-with string resource.
            messageView.setText(streamController.getTitle().concat(getResources().getString(R.string.connected_with)));

            // The ad banner is shown again if an ad is already running when the screen refreshes;
            // it is not hidden here otherwise.
            if(streamController.isAdsActive()){
                audioPlayingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_disconnect"));
            playButton.setImageDrawable(themeHelper.loadThemeDrawable("play_unselect"));

            // While the initial prompt is still shown it stays, so the disconnected text appears
            // only after the message has changed at least once.
            if(!messageView.getText().toString().equals(getString(R.string.select_nSound)))
            {
                messageView.setText(getString(R.string.connection_disconnected));
            }
        }
    }

    /**
    * Show WifiListDialog
     */
    private void showSearchDialog(){

        // Each call creates a new dialog and overwrites the reference the receiver uses, so only
        // the newest list dialog gets Wi-Fi updates.
        searchDialog = new WifiListDialog(MainActivity.this, wifiController);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setCanceledOnTouchOutside(false);
        searchDialog.show();
    }

    /**
     * Show NsSearchDialog
     */
    private void showNetworkDialog() {

        networkDialog = new NsSearchDialog(this);
        networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        networkDialog.setCanceledOnTouchOutside(false);
        networkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Nothing plays unless the dialog reports a connection when it closes; otherwise
                // the stored server fields keep their old values.
                if (networkDialog.isConnected()) {

                    //Stream server: name passEnable passwd host multicastgroup port
                    serverName = networkDialog.getSelectedName();
                    serverMac = networkDialog.getSelectedMac();
                    serverPassEnable = networkDialog.getSelectedPassEnable();
                    serverPasswd = networkDialog.getSelectedPasswd();
                    serverHost = networkDialog.getSelectedIpv4();
                    // The multicast group is a fixed address, not a value taken from the selected
                    // server.
                    multicastGroup ="224.3.99.99";
                    serverPort = networkDialog.getSelectedPort();
                    // The same arguments are kept in fields, so the play button can restart this
                    // server later without reopening the dialog.
                    streamController.play(serverName, serverPassEnable, serverPasswd,serverHost, multicastGroup, serverPort);
                }
            }
        });
        networkDialog.show();
    }

    @Override
    public void onError(final Exception e) {

        // Resets the screen to the stopped look on the UI thread and replaces the message with the
        // connection-error text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioPlayingLayout.setVisibility(View.INVISIBLE);
                imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_disconnect"));
                playButton.setImageDrawable(themeHelper.loadThemeDrawable("play_unselect"));
                messageView.setText(getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void onImageChanged(String path) {

        // In display mode 0 the path is dropped, so updateStatusView keeps showing the theme
        // drawable instead of the cover.
        if(prefs.getInt("setting_display", 1) == 0) {
            coverPath="";
        }
        else {
            coverPath = path;
            // An empty path is stored but not drawn.
            if (!coverPath.equals("")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cover is drawn only while the stream is still active when the posted
                        // runnable runs.
                        if (isStreamActive()) {

                            imageCover.setImageBitmap(NsUtils.loadAdImage(appContext, coverPath));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onTrackChanged(String title, String host, String group, String port) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_connect"));
                playButton.setImageDrawable(themeHelper.loadThemeDrawable("pause_unselect"));
                // Shows the reported title the same way updateStatusView does, followed by the
                // connected-with string.
                messageView.setText(title.concat(getString(R.string.connected_with)));
            }
        });
    }

    @Override
    public void onAdStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the ad banner; onAdFinished and onStopped hide it again.
                audioPlayingLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onAdFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioPlayingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the banner, the cover, the play icon and the message to the stopped
                // state.
                audioPlayingLayout.setVisibility(View.INVISIBLE);
                imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_disconnect"));
                playButton.setImageDrawable(themeHelper.loadThemeDrawable("play_unselect"));
                messageView.setText(getString(R.string.connection_disconnected));
            }
        });

    }

    public boolean isStreamActive() {

        boolean isActive = false;
        // The service check comes first, so streamController.isPlaying is asked only while
        // NSService runs; otherwise the result is false.
        boolean isRunning = NsUtils.isServiceRunning(appContext, NSService.class);
        if(isRunning) {

            isActive = streamController.isPlaying();
        }
        return isActive;
    }

    /**
    *Setup the button layouts according to themes
     */
    public void setupButtons(){
        // Theme values: 0 is light plastic, 1 dark plastic, 2 light metal and 3 dark metal. The
        // value is saved so applyThemeStyle picks the matching style on the next resume.
        int theme = prefs.getInt("setting_theme", 0);
        themeHelper.saveTheme(theme);
        buttonBackground = (LinearLayout) findViewById(R.id.llBtnBg);
        // Removing the old views first keeps repeated calls from onResume from stacking button
        // layouts.
        buttonBackground.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The plastic layout is the default and is replaced by the metal one for themes 2 and 3.
        LinearLayout buttonBg = (LinearLayout) inflater.inflate(R.layout.button_plastic, null);

        if(theme == 2 || theme == 3) {
            buttonBg = (LinearLayout) inflater.inflate(R.layout.button_metal, null);
        }
        buttonBackground.addView(buttonBg);

        buttonLayout = (ScalableLayout) findViewById(R.id.llBtnLayout);
        settingButton = (ImageButton) findViewById(R.id.ibSetting);
        playButton = (ImageButton) findViewById(R.id.ibPlay);
        listButton = (ImageButton) findViewById(R.id.ibList);
        // Touches are routed to onTouch, which handles both the pressed images and the actions.
        settingButton.setOnTouchListener(this);
        playButton.setOnTouchListener(this);
        listButton.setOnTouchListener(this);
        mainCover.setImageDrawable(themeHelper.loadThemeDrawable("main_cover"));
        adCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_cover"));

        // Themes outside 0 to 3 leave the background and text colors unchanged.
        if(theme == 0 || theme == 2){
            fullBackground.setBackgroundColor(Color.WHITE);
            messageView.setBackgroundResource(R.drawable.rounded_textview_white);
            messageView.setTextColor(getResources().getColor(R.color.text_whitetype));

            audioPlayingLayout.setBackgroundResource(R.drawable.rounded_textview_white);
            adTextView.setTextColor(getResources().getColor(R.color.text_whitetype));
        }
        else if(theme == 1 || theme == 3){
            fullBackground.setBackgroundColor(Color.BLACK);
            messageView.setBackgroundResource(R.drawable.rounded_textview_black);
            messageView.setTextColor(appContext.getResources().getColor(R.color.text_blacktype));

            audioPlayingLayout.setBackgroundResource(R.drawable.rounded_textview_black);
            adTextView.setTextColor(appContext.getResources().getColor(R.color.text_blacktype));
        }
        adTextView.setText(getResources().getString(R.string.Advertisement_Audio_playing));
        buttonLayout.setBackgroundDrawable(themeHelper.loadThemeDrawable("button_background"));
        // Cover and play icon are reset to the disconnected images here; updateStatusView, which
        // onResume runs afterwards, sets them to the real state.
        imageCover.setImageDrawable(themeHelper.loadThemeDrawable("ad_disconnect"));
        settingButton.setImageDrawable(themeHelper.loadThemeDrawable("setting_unselect"));
        playButton.setImageDrawable(themeHelper.loadThemeDrawable("play_unselect"));
        listButton.setImageDrawable(themeHelper.loadThemeDrawable("list_unselect"));
    }

    /**
     * Show snackbar telling the user that wifi is disabled
     */
    public void showWifiDisabledSnackbar() {

        // The snackbar is anchored to the full background view, and its action turns Wi-Fi on and
        // then opens the network list.
        final Snackbar snackBar = Snackbar.make(fullBackground, getString(R.string.wifi_is_disabled), Snackbar.LENGTH_LONG);
        snackBar.setAction(getString(R.string.wifi_on), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // NsUtils.sleepThread waits on a thread of its own and returns at once, so the list
                // dialog opens straight away.
                wifiController.setWifiEnabled(true);
                // A second snackbar reports that Wi-Fi is being activated, while the first one's
                // action runs.
                Snackbar.make(v, getString(R.string.activate_wifi), Snackbar.LENGTH_LONG).show();
                NsUtils.sleepThread(3000);
                showSearchDialog();
            }
        }).setActionTextColor(Color.GREEN).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before initStreamService, which casts appContext to the client listener and
        // passes it to the services.
        appContext = this;

        // Closes the launch screen if it is still open, so back does not return to it.
        if(LaunchScreen.currentActivity!=null) {
            ((LaunchScreen) LaunchScreen.currentActivity).finish();
        }
        // Views are bound here once, because setupButtons and updateStatusView in onResume use
        // them.
        bindViews();
        initStreamService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The client is unbound only while the service still runs.
        if(NsUtils.isServiceRunning(this, NSService.class)) {
            streamController.unbindService();
        }
        try {
            // Unregistering can throw, for example if the registration in initStreamService
            // failed; the error is only printed.
            unregisterReceiver(wifiReceiver);
        }
        catch (Exception ex){ex.printStackTrace();}
        if (telephonyManager != null) {
            // Stops call-state updates so the listener no longer acts on a destroyed activity.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys always change the music stream and show the system volume UI; both
                // count as handled.
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;

            case KeyEvent.KEYCODE_BACK:

                // When nothing plays, back goes through the exit handler; during playback the
                // activity finishes at once.
                if(!isStreamActive()) {

                    exitHandler.handleBackPress();
                }
                else {
                    finish();
                }
                handled = true;
                break;

            default:
                break;
        }
        // Keys other than volume and back return false.
        return handled;
    }

    @Override
    protected void onResume() {

        // The theme style is set before super.onResume; applyPreferences follows, since the later
        // steps read prefs.
        applyThemeStyle();
        super.onResume();
        applyPreferences();

        // A running but unbound service is bound, and the screen refresh then waits for the first
        // track callback. In every other case the buttons and status are refreshed at once.
        boolean running = NsUtils.isServiceRunning(this, NSService.class);
        if(running) {
            if (!streamController.isBound()) {
                streamController.bindService();
                    streamController.setTrackListener(new NSClient.TrackListener() {
                        @Override
                        public void onTrackChanged(String title, String host, String group, String port) {

                            // The track callback overwrites these server fields with the title,
                            // host, group and port. The play button then passes these values on.
                            serverName = title;
                            serverHost = host;
                            multicastGroup = group;
                            serverPort = port;
                            try{
                                // The callback pauses 500 ms before the refresh, and an
                                // interrupted pause is ignored.
                                Thread.sleep(500);
                            }
                            catch (Exception ex){}
                            setupButtons();
                            updateStatusView();
                        }
                    });

            } else {

                setupButtons();
                updateStatusView();
            }
        }
        else{
            setupButtons();
            updateStatusView();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The first switch only swaps between pressed and released images for each button; the
        // actions follow further down.
        switch (v.getId()) {

            case R.id.ibSetting:
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        settingButton.setImageDrawable(themeHelper.loadThemeDrawable("setting_select"));
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                        settingButton.setImageDrawable(themeHelper.loadThemeDrawable("setting_unselect"));
                }
                break;

            case R.id.ibList:
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    listButton.setImageDrawable(themeHelper.loadThemeDrawable("list_select"));
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    listButton.setImageDrawable(themeHelper.loadThemeDrawable("list_unselect"));
            }
            break;

            case R.id.ibPlay:
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // On press, the icon shows play_select when idle and pause_select while a
                    // stream is active.
                    playButton.setImageDrawable(themeHelper.loadThemeDrawable((!isStreamActive()?"play":"pause") + "_select"));

                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {

                    playButton.setImageDrawable(themeHelper.loadThemeDrawable((isStreamActive()?"play":"pause")  + "_unselect"));
                }
            }
            break;
            default:
                break;
        }

        // Actions run only on release, so a press that is cancelled does not trigger them.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (v.getId() == R.id.ibSetting) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    settingButton.setImageDrawable(themeHelper.loadThemeDrawable("setting_select"));
                else if (event.getAction() == MotionEvent.ACTION_UP) {

                    settingButton.setImageDrawable(themeHelper.loadThemeDrawable("setting_unselect"));
                    // The settings screen opens; the theme and display choices made there are
                    // applied on the next onResume.
                    startActivity(new Intent(MainActivity.this, Flexible.class));
                }
                // The button is disabled for 1000 ms after each release to absorb repeated taps.
                settingButton.setEnabled(false);
                settingButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingButton.setEnabled(true);
                    }
                }, 1000);
            } else if (v.getId() == R.id.ibPlay) {
                // While Wi-Fi is disconnected, play shows the Wi-Fi snackbar instead of starting,
                // and the icon is reset.
                if (wifiState == SupplicantState.DISCONNECTED) {
                    showWifiDisabledSnackbar();
                    playButton.setImageDrawable(themeHelper.loadThemeDrawable("play_unselect"));

                } else {
               if (!isStreamActive()) {

                    // Starts the stream with the stored server fields; they hold whatever the
                    // server dialog or the track listener last wrote.
                    streamController.play(serverName, serverPassEnable, serverPasswd, serverHost, multicastGroup, serverPort);
                } else {

                    streamController.stopPlayback();
                }
                }
                playButton.setEnabled(false);
                playButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setEnabled(true);
                    }
                }, 1000);
            } else if (v.getId() == R.id.ibList) {

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // From Android M, a disabled GPS provider opens the GPS prompt first, before any
                // Wi-Fi handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    GpsPromptDialog.createGpsDialog(this).show();
                } else if (wifiState == null) {
                    wifiController.setWifiEnabled(false);
                    wifiController.setWifiEnabled(true);
                } else if (wifiState == SupplicantState.COMPLETED || wifiState == SupplicantState.SCANNING) {
                    showSearchDialog();
                } else if (wifiState == SupplicantState.DISCONNECTED) {
                    showWifiDisabledSnackbar();
                }
                // Like the other buttons, the list button is locked for 1000 ms after a release.
                listButton.setEnabled(false);

                listButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listButton.setEnabled(true);
                    }
                }, 1000);
            }
        }
        // Every touch on the three buttons is consumed.
        return true;
    }
}
