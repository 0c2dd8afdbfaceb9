/*
 * Searches the network with NSSearcher, lists the devices that answer, and lets the user pick one,
 * asking for a password when the device needs one, before marking the dialog connected and
 * dismissing it. onCreate binds views, applies the theme, creates the Handler and the scanner, and
 * then starts a search at once. Each scanner response is parsed into a JSON item and appended to
 * nsItems. When the search ends, refreshList rebuilds the adapter from nsItems on the Handler's
 * thread. After dismissal, callers read isConnected and the getSelected fields; an accepted device
 * is also saved to RecordStore.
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
import android.os.Bundle;
import android.os.Handler;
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

import net.meltetia.nscore.NSSearcher;
import net.meltetia.nscore.NsUtils;
import net.meltetia.nscore.RecordStore;
import net.meltetia.ubisound.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NsSearchDialog extends Dialog {

  private LinearLayout dialogLayout;
  private LinearLayout listLayout;
  private LinearLayout messageLayout;
  private RelativeLayout processingLayout;
  private TextView titleView;
  private ListView listView;
  private TextView messageView;
  private TextView processingView;
  private ProgressBar progressBar;
  private Button searchButton;

  /**
   * Raw search results, one JSONObject per device with the keys name, ipv4, port, mac, pass_enable
   * and passwd; reset before each search started from the button.
   */
  private JSONArray nsItems;
  private NsListAdapter adapter;
  private Context context;
  private NSSearcher scanner;
  /**
   * Created in onCreate on the thread that runs it; scanner callbacks post through it so that view
   * updates happen on that thread.
   */
  private Handler handler = null;
  private boolean searching = false;
  /**
   * Set to true only when a device is accepted: an open device, a stored password match, or a
   * correctly typed password.
   */
  private boolean connected = false;
  private String selectedName = "";
  private String selectedIpv4 = "";
  private String selectedPort = "";
  private String selectedMac = "";
  private String selectedPassEnable = "";
  private String selectedPasswd = "";

  private SharedPreferences prefs;

  public NsSearchDialog(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * Builds a mipmap name from the theme and the password flag and resolves it by name. For
   * example, theme 1 with pass_enable "1" gives "ns_search_b_sec", and theme 0 with "0" gives
   * "ns_search_w". Theme values outside 0 to 3 add no colour suffix.
   */
  private Drawable themedIcon(String passEnable) {
    String iconName = "ns_search";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    int theme = prefs.getInt("setting_theme", 0);
    if(theme == 0 || theme == 2)
      iconName += "_w";
    else if (theme == 1 || theme == 3)
      iconName += "_b";

    iconName += passEnable.equals("0") ? "" : "_sec";

    return context.getResources().getDrawable(context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName()));
  }

  private boolean isEncrypted(String mac) {
    RecordStore recordStore = new RecordStore(this.context);
    // True only when the stored "encryption" field is exactly "1".
    return recordStore.getNsField(mac, "encryption").equals("1");
  }

  private String getPassword(String mac) {
    RecordStore recordStore = new RecordStore(this.context);
    String passwd = recordStore.findNsField(mac, "password");

    // findNsField can return null for a device with no stored password; that null becomes an empty
    // string so the equals comparison in the click handler works.
    return passwd == null ? "" : passwd;
  }

  private void bindViews() {
    dialogLayout = (LinearLayout) this.findViewById(R.id.llListViewDialog_NSS);
    listView = (ListView) this.findViewById(R.id.lv_listviewdialog_nss_listview);
    titleView = (TextView) this.findViewById(R.id.tv_listviewdialog_nss_title);
    messageLayout = (LinearLayout) this.findViewById(R.id.llMsgLayout_NSS);
    listLayout = (LinearLayout) this.findViewById(R.id.llListLayout_NSS);
    processingLayout = (RelativeLayout) this.findViewById(R.id.rlProcessingLayout_NSS);
    processingView = (TextView) this.findViewById(R.id.tvProcessing_nss);
    progressBar = (ProgressBar) this.findViewById(R.id.pb_listviewdialog_nss_progress);
    messageView = (TextView) this.findViewById(R.id.tv_listviewdialog_nss_msg);
    searchButton = (Button) this.findViewById(R.id.btn_listviewdialog_nss_search);

    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Starts an empty result list so that responses from this scan are not mixed with earlier
        // ones; the list view keeps showing its old adapter until the search ends.
        nsItems=new JSONArray();

        scanner.search();

        // The button search shows the spinner in the message area, whereas startSearch covers the
        // list with the processing overlay.
        showProgress(View.VISIBLE,"" + context.getString(R.string.finding));
        searchButton.setEnabled(false);
      }
    });

  }

  /**
   * Themes 0 and 2 use white styling and 1 and 3 use black; any other value keeps the layout's
   * defaults.
   */
  private void applyTheme() {
    prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    int theme = prefs.getInt("setting_theme", 0);
    if(theme == 0 || theme == 2) { // white
      dialogLayout.setBackgroundResource(R.drawable.rounded_dialog_white);
      messageView.setTextColor(context.getResources().getColor(R.color.text_whitetype));
      titleView.setTextColor(context.getResources().getColor(R.color.text_whitetype));
      processingView.setTextColor(context.getResources().getColor(R.color.text_whitetype));
    }
    else if (theme == 1 || theme == 3) { // black
      dialogLayout.setBackgroundResource(R.drawable.rounded_dialog_black);
      messageView.setTextColor(context.getResources().getColor(R.color.text_blacktype));
      titleView.setTextColor(context.getResources().getColor(R.color.text_blacktype));
      processingView.setTextColor(context.getResources().getColor(R.color.text_blacktype));
    }

    // Must exist before startSearch runs, because onResponse appends to it.
    nsItems = new JSONArray();
  }

  /**
   * The first search, run from onCreate: it detaches the list and shows the processing overlay
   * until onSearchEnded calls setBusy(false).
   */
  private void startSearch() {

    scanner.search();

    listView.setAdapter(null);

    setBusy(true,"" + context.getString(R.string.finding));
    setSearching(true);
  }

  /**
   * Runs on the Handler's thread after each search and builds a fresh adapter, so each search
   * replaces the shown list rather than adding to it. An entry missing any expected key throws
   * JSONException and is skipped after its stack trace is printed.
   */
  public void refreshList() {
    setSearching(false);

    adapter = new NsListAdapter();
    listView.setAdapter(adapter);

    for (int i = 0; i < this.nsItems.length(); i++) {
      try {
        JSONObject item = (JSONObject) this.nsItems.get(i);
        String name = item.getString("name");
        String ip = item.getString("ipv4");
        String port = item.getString("port");
        String mac = item.getString("mac");
        String passEnable = item.getString("pass_enable");
        String passwd = item.getString("passwd");

        // The icon is chosen per item from its pass_enable, so locked devices get the "_sec"
        // variant.
        Drawable icon = themedIcon(passEnable);

        adapter.addItem(name, ip, port, mac, icon, passEnable, passwd);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The listener reads the adapter field when a row is clicked, so it uses whichever adapter the
    // latest refresh installed.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes items directly, because the adapter adds rows in nsItems order and uses
        // the position as the row id.
        NsItem nsItem = adapter.items.get(position);
        selectedName = nsItem.name;
        selectedIpv4 = nsItem.ipv4;
        selectedPort = nsItem.port;
        selectedMac = nsItem.mac;
        selectedPassEnable = nsItem.passEnable;
        selectedPasswd = nsItem.passwd;

        String passwd = getPassword(selectedMac);
        // The device is accepted without a prompt when its pass_enable is "0", or when RecordStore
        // marks it as encrypted and its stored password equals the one the device reported. In
        // every other case the password dialog is shown.
        if((isEncrypted(selectedMac) && selectedPasswd.equals(passwd)) || selectedPassEnable.equals("0")) {
          connected = true;

          RecordStore recordStore = new RecordStore(context);
          // Stores the device in RecordStore before the dialog closes.
          recordStore.saveNsRecord(selectedName, selectedPassEnable, selectedMac, selectedPasswd);

          setBusy(true,"" + context.getString(R.string.connecting));
          dismiss();
        } else {
          final NsPasswordDialog passwordDialog = new NsPasswordDialog(context);
          passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          passwordDialog.setCanceledOnTouchOutside(false);
          // The result is decided when the password dialog closes; isConfirmed separates a
          // submitted password from a cancel.
          passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              if (passwordDialog.isConfirmed()) {
                setBusy(true, "" + context.getString(R.string.connecting));

                // The typed password is compared with the passwd value from the device's search
                // response.
                if (selectedPasswd.equals(passwordDialog.getPassword())) {
                  connected = true;

                  RecordStore recordStore = new RecordStore(context);
                  recordStore.saveNsRecord(selectedName, selectedPassEnable, selectedMac, selectedPasswd);

                  setBusy(true, "" + context.getString(R.string.connecting));
                  dismiss();
                } else {
                  connected = false;
                  setBusy(false, "");
                  Toast.makeText(context, "" + context.getString(R.string.wrong_passwd), Toast.LENGTH_LONG).show();
                  // On a wrong password the overlay is cleared, a toast is shown, and the same
                  // dialog is reopened, so this listener runs again after the next attempt.
                  passwordDialog.show();
                }

              } else {
                // On cancel, the selected fields still hold the tapped device even though
                // connected is false.
                connected = false;
              }
            }
          });
          passwordDialog.show();
        }
      }
    });

  }

  /**
   * messageLayout is assigned in bindViews, so calls made before onCreate do nothing.
   */
  public void showProgress(int visibility, String msg) {
    if(messageLayout != null) {
      progressBar.setVisibility(visibility);
      messageView.setText(msg);
    }
  }

  public void setSearching(boolean searching) {
    this.searching = searching;
  }

  /**
   * true hides the list and shows the processing overlay with msg; false does the reverse and
   * clears the text. Both branches also update the searching flag.
   */
  public void setBusy(boolean busy, String msg) {
    if(busy) {
      listLayout.setVisibility(View.GONE);
      processingLayout.setVisibility(View.VISIBLE);
      processingView.setText(msg);

      setSearching(true);

      this.searching = true;
    } else {
      listLayout.setVisibility(View.VISIBLE);
      processingLayout.setVisibility(View.GONE);
      processingView.setText("");

      setSearching(false);

      this.searching = false;
    }
  }

  public boolean isConnected() {
    return connected;
  }

  public String getSelectedName() {
    return selectedName;
  }

  public String getSelectedIpv4() {
    return selectedIpv4;
  }

  @Override
  public void dismiss() {
    super.dismiss();
  }

  public String getSelectedPort() {
    return selectedPort;
  }

  public String getSelectedMac() {
    return selectedMac;
  }

  public String getSelectedPassEnable() {
    return selectedPassEnable;
  }

  public String getSelectedPasswd() { return selectedPasswd; }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.dialog_ns_search_list);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(params);

    // The views must be bound before applyTheme colours them.
    bindViews();
    applyTheme();

    // The Handler must exist before the scanner, whose onSearchEnded callback posts to it.
    handler = new Handler();

    scanner = new NSSearcher(context);
    scanner.setListener(new NSSearcher.SearchListener() {
      @Override
      public void onSearchEnded() {
        // The refresh is posted through the Handler, so the list, the overlay and the button are
        // all changed on the thread that created it.
        new Thread(new Runnable() {
          @Override
          public void run() {
            handler.post(new Runnable() {
              @Override
              public void run() {
                refreshList();
                // After the refresh, this removes the overlay and the spinner and re-enables the
                // search button for the next scan.
                setBusy(false, "");
                showProgress(View.INVISIBLE, "");

                searchButton.setEnabled(true);
              }
            });
          }
        }).start();
      }

      @Override
      public void onResponse(String response) {
        // With these empty defaults, a reply that fails to parse has iface "" (not "LAN"), so its
        // item, with whatever keys were set before the failure, is still appended.
        String iface = "";
        String ipv4 = "";
        JSONObject item = new JSONObject();
        try {
          JSONObject reply = new JSONObject(response);

          iface = reply.get("interface").toString();
          ipv4 = reply.get("ipv4").toString();

          item.put("name", reply.get("name"));
          item.put("ipv4", reply.get("ipv4"));
          item.put("port",  reply.get("port"));
          item.put("mac",   reply.get("mac"));
          item.put("pass_enable",  reply.get("pass_enable"));
          item.put("passwd",  reply.get("passwd"));
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // toUpperCase makes the interface check case-insensitive. LAN replies are kept only when
        // their ipv4 equals the gateway address from NsUtils, while replies on any other interface
        // are always kept. For example, "lan" at the gateway address is added, but "LAN" at
        // another address is dropped.
        if(iface.toUpperCase().equals("LAN") && ipv4.equals(NsUtils.getGatewayAddress(context))) {
          nsItems.put(item);
        } else if(!iface.toUpperCase().equals("LAN")) {
          nsItems.put(item);
        }
      }

      @Override
      public void onError(String msg) {
        // An error only pauses the callback's thread for one second; no message is shown and any
        // exception from the sleep is ignored.
        try {
          Thread.sleep(1000);
        } catch (Exception e) { }
      }
    });

    startSearch();

    RecordStore recordStore = new RecordStore(this.context);
    // Prints the stored device records to standard output once the dialog is created.
    System.out.println("NSRecord ==> " + recordStore.getNsRecords());
  }

  /**
   * Backs the list with NsItem rows filled by refreshList; rows are recycled, and their views are
   * cached in a ViewHolder stored as the row's tag.
   */
  class NsListAdapter extends BaseAdapter {

    private ArrayList<NsItem> items = new ArrayList<NsItem>();

    public void addItem (String name, String ipv4, String port, String mac, Drawable icon, String passEnable, String passwd) {
      NsItem item = new NsItem();

      item.name = name;
      item.ipv4 = ipv4;
      item.port = port;
      item.mac = mac;
      item.icon = icon;
      item.passEnable = passEnable;
      item.passwd = passwd;

      items.add(item);
    }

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

      // A row is inflated only when no recycled view is given; otherwise the cached holder avoids
      // repeated findViewById lookups.
      if(convertView == null) {
        holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        );
        convertView = inflater.inflate(R.layout.dialog_ns_search_list_item, null);

        holder.nameView = (TextView) convertView.findViewById(R.id.tvNSName);
        holder.ipv4View = (TextView) convertView.findViewById(R.id.tvNSIPv4Addr);
        holder.macView = (TextView) convertView.findViewById(R.id.tvNSMacAddr);
        holder.encryptionView = (TextView) convertView.findViewById(R.id.tvNSEncryption);
        holder.iconView = (ImageView) convertView.findViewById(R.id.ivNSound);

        convertView.setTag(holder);
      }
      else {
        holder = (ViewHolder) convertView.getTag();
      }

      NsItem item = items.get(position);
      holder.nameView.setText(item.name);
      holder.ipv4View.setText(item.ipv4);
      holder.macView.setText(item.mac);

      holder.iconView.setImageDrawable(item.icon);

      // Reads the prefs field assigned in applyTheme and applies the theme's text colours on every
      // bind; themes outside 0 to 3 keep the layout's colours.
      int theme = prefs.getInt("setting_theme", 0);

      holder.nameView.setTypeface(Typeface.DEFAULT);
      holder.ipv4View.setTypeface(Typeface.DEFAULT);
      holder.macView.setTypeface(Typeface.DEFAULT);

      if(theme == 0 || theme == 2) { // white
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_whitetype));
        holder.ipv4View.setTextColor(context.getResources().getColor(R.color.text_whitetype));
        holder.macView.setTextColor(context.getResources().getColor(R.color.text_whitetype));
      }
      else if (theme == 1 || theme == 3) { // black
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_blacktype));
        holder.ipv4View.setTextColor(context.getResources().getColor(R.color.text_blacktype));
        holder.macView.setTextColor(context.getResources().getColor(R.color.text_blacktype));
      }

      return convertView;
    }
  }

  /**
   * One row's data, copied from a search result; port, passEnable and passwd are not displayed but
   * are read when the row is clicked.
   */
  public class NsItem {
    public String name;
    public String ipv4;
    public String port;
    public String mac;
    public Drawable icon;
    public String passEnable;
    public String passwd;
  }

  private class ViewHolder {
    public TextView nameView;
    public TextView ipv4View;
    public TextView macView;
    public TextView encryptionView;
    public ImageView iconView;
  }
}
