package net.meltetia.ubisound.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import net.meltetia.ubisound.R;

/**
 * Prompt shown by WifiListDialog when a scan is requested on Android M or later with the GPS
 * provider off.
 */
public class GpsPromptDialog {
	public static android.support.v7.app.b createGpsDialog(Context con) {
		android.support.v7.app.b.a prompt = new android.support.v7.app.b.a(con);
		final Context context = con;
		prompt.b(context.getResources().getString(R.string.ask_gps_message))
				.a(context.getResources().getString(R.string.ask_gps_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								// Only opens the system location settings. Nothing resumes the
								// scan afterwards, so the user presses search again.
								final Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								context.startActivity(intent);
							}
						})
				.b(context.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		android.support.v7.app.b gpsPrompt = prompt.b();
		return gpsPrompt;
	}
}
