/*
 * Lists the Wi-Fi access points found by a WifiController scan and connects to the one the user
 * taps. onCreate binds the views, applies the theme (which also loads the prefs the adapter reads)
 * and starts a scan. refreshList reads scanner.getScanResults(), a JSONArray of objects with ssid,
 * bssid, level and encryption, into a fresh ApAdapter. A tap rejects WEP, connects at once when
 * the network is open or has a stored password, and otherwise asks for one through
 * WifiPasswordDialog. The processing layout replaces the list while searching or connecting, and
 * public query methods expose that state.
 */
package net.meltetia.ubisound.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.meltetia.nscore.RecordStore;
import net.meltetia.nscore.WifiController;
import net.meltetia.ubisound.MainActivity;
import net.meltetia.ubisound.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiListDialog extends Dialog {

	LinearLayout dialogLayout;
	LinearLayout msgLayout;
	LinearLayout listLayout;
	RelativeLayout processingLayout;
	TextView processingText;
	TextView titleView;
	TextView msgView;
	ApAdapter adapter;
	Button searchButton;
	ListView apList;
	ProgressBar progressBar;

	JSONArray scanResults;
	SharedPreferences prefs;

	WifiController scanner;
	WifiPasswordDialog passwordDialog;

	/**
	 * Set by setProcessing, setBusy and startSearch; refreshList clears it when results are
	 * loaded.
	 */
	boolean busy = false;

	Context context;

	/**
	 * The scanner belongs to the caller; this dialog only asks it to scan and connect, and reads
	 * its results.
	 */
	public WifiListDialog(Context context, WifiController scanner) {
		super(context);

		this.context = context;
		this.scanner = scanner;
	}

	/**
	 * Returns an empty string when RecordStore holds no password for the BSSID, so callers test
	 * for "" rather than null.
	 */
	private String loadPassword(String bssid) {
		String password = new RecordStore(context).getWifiField(bssid,
				"password");
		if (password == null)
			return "";
		else
			return password;
	}

	/**
	 * Builds a mipmap resource name from the level, a theme letter and the encryption, then looks
	 * it up by name. For example, theme 1 with level "4" and any encryption other than OPEN gives
	 * wifi_4_b_sec, while an OPEN network drops the _sec suffix.
	 */
	private Drawable signalIcon(int signalLevel, String encryption) {

		String level = "1";
		String themeColor = "";

		if (signalLevel >= -100 && signalLevel <= -90) {
			if (signalLevel >= -75 && signalLevel <= -60) {
				if (signalLevel < -60 || signalLevel > -30)
					level = "2";
			} else
				level = "3";
		} else
			level = "4";

		int theme = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("setting_theme", 0);

		if (theme == 1 || theme == 3)
			themeColor = "b";
		else if (theme == 0 || theme == 2)
			themeColor = "w";

		String drawableName = "wifi_" + level + "_" + themeColor;

		if (!encryption.equals("OPEN")) {
			drawableName = drawableName + "_sec";
		}

		return context.getResources().getDrawable(
				context.getResources().getIdentifier(drawableName, "mipmap",
						context.getPackageName()));
	}

	private void bindViews() {
		dialogLayout = (LinearLayout) findViewById(R.id.llListViewDialog);
		apList = (ListView) findViewById(R.id.lv_listviewdialog_listview);
		titleView = (TextView) findViewById(R.id.tv_listviewdialog_title);
		msgLayout = (LinearLayout) findViewById(R.id.llMsgLayout);
		listLayout = (LinearLayout) findViewById(R.id.llListLayout);
		processingLayout = (RelativeLayout) findViewById(R.id.rlProcessingLayout);
		processingText = (TextView) findViewById(R.id.tvProcessing);
		progressBar = (ProgressBar) findViewById(R.id.pb_listviewdialog_progress);
		msgView = (TextView) findViewById(R.id.tv_listviewdialog_msg);
		searchButton = (Button) findViewById(R.id.btn_listviewdialog_search);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final LocationManager manager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

				// On Android M and later, Wi-Fi scan results depend on location being on, so with
				// the GPS provider off the user gets the GPS prompt instead of a scan.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !manager
								.isProviderEnabled(LocationManager.GPS_PROVIDER))
					showGpsDialog();
				else {
					startScan();
					// Unlike startSearch, this keeps the current list in view and shows only the
					// inline progress bar and message.
					showProgress(View.VISIBLE,
							context.getString(R.string.searching));
				}
			}
		});

		// Fills the list with whatever results the scanner already holds, before a new scan has
		// finished.
		refreshList();
	}

	private void applyTheme() {

		// prefs is assigned here and ApAdapter.getView reads it, so applyTheme has to run before
		// any row is drawn.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int theme = prefs.getInt("setting_theme", 0);
		if (theme == 1 || theme == 3) {
			dialogLayout.setBackgroundResource(R.drawable.rounded_dialog_black);
			msgView.setTextColor(context.getResources().getColor(
					R.color.text_blacktype));
			titleView.setTextColor(context.getResources().getColor(
					R.color.text_blacktype));
			processingText.setTextColor(context.getResources().getColor(
					R.color.text_blacktype));
		} else if (theme == 0 || theme == 2) {
			dialogLayout.setBackgroundResource(R.drawable.rounded_dialog_white);
			msgView.setTextColor(context.getResources().getColor(
					R.color.text_whitetype));
			titleView.setTextColor(context.getResources().getColor(
					R.color.text_whitetype));
			processingText.setTextColor(context.getResources().getColor(
					R.color.text_whitetype));
		}

	}

	/**
	 * Clears the adapter and switches to the processing layout, so the old list stays hidden until
	 * new results arrive.
	 */
	private void startSearch() {
		scanner.getWifiManager().startScan();
		apList.setAdapter(null);
		setProcessing(true, context.getString(R.string.searching));
		setBusy(true);
	}

	private void startScan() {
		scanner.getWifiManager().startScan();
	}

	private void showGpsDialog() {
		GpsPromptDialog.createGpsDialog(context).show();
	}

	// Wifi의 SSID와 signal gain 을 보여준다.
	public void refreshList() {

		setBusy(false);

		// A new adapter is built on each refresh, so entries from an earlier scan are not carried
		// over.
		adapter = new ApAdapter();
		apList.setAdapter(adapter);

		scanResults = scanner.getScanResults();

		for (int i = 0; i < scanResults.length(); i++) {

			JSONObject result;

			try {
				// An entry missing any expected key throws JSONException and is skipped, so the
				// list can be shorter than the array.
				result = (JSONObject) scanResults.get(i);

				String encryption = result.getString("encryption");

				Drawable icon = signalIcon(result.getInt("level"), encryption);
				String ssid = result.getString("ssid");
				String bssid = result.getString("bssid");

				adapter.addItem(icon, ssid, bssid, encryption);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		apList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// With Wi-Fi off, the dialog closes and the main activity shows its snackbar
				// instead of attempting a connection.
				if (scanner.getWifiManager().isWifiEnabled()) {

					// Reads the adapter field at tap time, so after a later refreshList the
					// position indexes the new list.
					ApInfo selected = adapter.items.get(position);

					final String ssid = selected.ssid;
					final String bssid = selected.bssid;
					final String encryption = selected.encryption;
					String password = loadPassword(selected.bssid);

					// WEP networks get a toast and nothing else. An OPEN network, one with a
					// stored password, or a tap while passwordDialog is still set connects at
					// once. Any other network asks for a password.
					if (encryption.equals("WEP")) {
						Toast.makeText(context,
								context.getString(R.string.not_support_wep),
								Toast.LENGTH_LONG).show();
					} else if (encryption.equals("OPEN") || !password.equals("")
							|| passwordDialog != null) {

						String wifiPW;

						if (encryption.equals("OPEN"))
							wifiPW = "";
						else
							wifiPW = password;

						setProcessing(true,
								context.getString(R.string.connecting));
						connectToNetwork(ssid, bssid, encryption, wifiPW);

					} else {
						passwordDialog = new WifiPasswordDialog(context);
						passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						// Touching outside cannot close it, so this dialog ends only through OK,
						// Cancel or back.
						passwordDialog.setCanceledOnTouchOutside(false);

						passwordDialog
								.setOnDismissListener(new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Only a confirmed dialog connects; either way the field
										// is cleared, so the next tap goes through the
										// stored-password check again.
										if (passwordDialog.isConfirmed()) {
											setProcessing(
													true,
													context.getString(R.string.connecting));
											String wifiPW = passwordDialog
													.getPassword();
											connectToNetwork(ssid, bssid,encryption,
													wifiPW);
										}
										passwordDialog = null;
									}
								});
						passwordDialog.show();
					}

				} else {
					dismiss();
					((MainActivity) MainActivity.appContext)
							.showWifiDisabledSnackbar();
				}
			}
		});

	}

	/**
	 * visibility takes a View visibility constant such as View.VISIBLE or View.GONE. Calls made
	 * before onCreate binds the views do nothing.
	 */
	public void showProgress(int visibility, String msg) {
		if (msgLayout != null) {
			progressBar.setVisibility(visibility);
			msgView.setText(msg);
		}
	}

	public void connectToNetwork(final String ssid, final String bssid,
			final String encryption, final String password) {
		// Asks the controller to join first, then records the network details with it, password
		// included.
		scanner.connect(ssid, encryption, password);
		scanner.setNetworkInfo(ssid, bssid, encryption, password);
	}

	public void setBusy(boolean isBusy) {
		busy = isBusy;
	}

	public void setProcessing(boolean isProcessing, String msg) {
		// true hides the list and shows msg in the processing layout; false restores the list and
		// empties that text. Each case sets busy to match.
		if (isProcessing) {
			listLayout.setVisibility(View.GONE);
			processingLayout.setVisibility(View.VISIBLE);
			processingText.setText(msg);
			setBusy(true);
			busy = true;
		} else {
			listLayout.setVisibility(View.VISIBLE);
			processingLayout.setVisibility(View.GONE);
			processingText.setText("");
			setBusy(false);
			busy = false;
		}
	}

	public boolean isConnecting() {
		// Connecting is inferred from the processing text and holds only while that text equals
		// the connecting string set by the tap handlers.
		if (processingText.getText().toString()
				.equals(context.getString(R.string.connecting)))
			return true;
		else
			return false;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isProcessing() {
		if (processingLayout.getVisibility() == View.VISIBLE)
			return true;
		else
			return false;
	}

	public boolean isProgressVisible() {
		if (progressBar.getVisibility() == View.VISIBLE)
			return true;
		else
			return false;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_ap_list);

		// Background를 투명하게 해서 Rounded 되게 한다.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Layout 크기 조절
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		bindViews();
		applyTheme();
		// Runs after bindViews and applyTheme, so the processing layout it shows and the prefs the
		// adapter reads already exist.
		startSearch();

		RecordStore record = new RecordStore(context);
		// Logs the stored Wi-Fi records with each password value replaced by an empty string. The
		// pattern accepts backslash escapes, so an escaped quote inside a password does not end
		// the match early.
		System.out.println("NSRecord ==> " + record.getWifiRecords()
				.replaceAll("\"password\":\"(\\\\.|[^\"\\\\])*\"", "\"password\":\"\""));
	}

	// Scan된 AP List를 보여주기 위한 Adapter
	class ApAdapter extends BaseAdapter {

		/**
		 * Rows in scan order; refreshList fills the list and the tap handler reads it by position.
		 */
		private ArrayList<ApInfo> items = new ArrayList<ApInfo>();

		public void addItem(Drawable icon, String ssid, String bssid,
				String encryption) {

			ApInfo item = new ApInfo();
			item.icon = icon;
			item.ssid = ssid;
			item.bssid = bssid;
			item.encryption = encryption;

			items.add(item);
		}

		// 보여줄 AP 정보의 개수
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered and keeps its child views in a
			// ViewHolder tag, so reused rows skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.dialog_ap_list_item,
						null);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivSignal);
				holder.ssid = (TextView) convertView.findViewById(R.id.tvSSID);
				holder.encryption = (TextView) convertView
						.findViewById(R.id.tvEncryption);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ApInfo item = items.get(position);

			// signal gain에 따라 아이콘 변경
			if (item.icon != null) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(item.icon);
			} else {
				// A null drawable hides the icon slot instead of leaving an icon from a recycled
				// row.
				holder.icon.setVisibility(View.GONE);
			}

			holder.ssid.setText(item.ssid);
			holder.encryption.setText(item.encryption);

			// Typeface and colour are set on every bind because a recycled row may still carry
			// styling from another position.
			int theme = prefs.getInt("setting_theme", 0);
			holder.ssid.setTypeface(Typeface.DEFAULT);
			holder.encryption.setTypeface(Typeface.DEFAULT);
			if (theme == 1 || theme == 3) {
				holder.ssid.setTextColor(context.getResources().getColor(
						R.color.text_blacktype));
				holder.encryption.setTextColor(context.getResources().getColor(
						R.color.text_blacktype));
			} else if (theme == 0 || theme == 2) {

				holder.ssid.setTextColor(context.getResources().getColor(
						R.color.text_whitetype));
				holder.encryption.setTextColor(context.getResources().getColor(
						R.color.text_whitetype));
			}
			return convertView;
		}
	}

	public class ApInfo {
		public Drawable icon;
		public String ssid;
		public String bssid;
		public String encryption;
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView ssid;
		public TextView encryption;
	}
}
