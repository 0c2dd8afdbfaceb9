/*
 * Builds an alert, without showing it, that asks the user to turn on location. The positive button
 * opens the system location-source settings through the given context, and the negative button
 * cancels the dialog.
 */
package net.meltetia.ubisound.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import net.meltetia.ubisound.R;

public class GpsPromptDialog {
	public static AlertDialog createGpsDialog(final Context context) {
		AlertDialog.Builder prompt = new AlertDialog.Builder(context);
		prompt.setMessage(context.getResources().getString(R.string.ask_gps_message))
				.setPositiveButton(context.getResources().getString(R.string.ask_gps_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								// AlertDialog dismisses itself after a button click, so this
								// listener only has to launch the settings screen.
								final Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								context.startActivity(intent);
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return prompt.create();
	}
}
