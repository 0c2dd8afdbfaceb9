/*
 * Lets the user pick one of four themes from a list of preview images. onCreate loads the default
 * shared preferences, fills a ListView through an inner adapter and attaches a click listener. The
 * clicked row position is used directly as the theme index, so the order of the addItem calls must
 * match the indices 0 to 3 that ThemeManager maps to icon prefixes. A pick stores the index, notes
 * whether it differed from the stored one, and closes the dialog.
 */
package net.meltetia.ubisound.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetia.ubisound.R;
import net.meltetia.ubisound.settings.ThemeManager;

public class ThemeDialog extends Dialog {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    /**
     * Set when the picked position differs from the stored theme. It stays false if the user picks
     * the current theme again.
     */
    boolean changed = false;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(prefs.getInt("setting_theme", 0) != position) {
                changed = true;
            }

            // The index is written here and again by ThemeManager.saveTheme, which also sets that
            // new manager's icon prefix; e.g. position 2 stores 2 and selects the bw_ prefix.
            editor.putInt("setting_theme", position);
            editor.commit();
            new ThemeManager(getContext()).saveTheme(position);
            dismiss();
        }

    };
    private ListView list = null;
    private ThemeAdapter adapter = null;

    public ThemeDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void initPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_theme);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        initPreferences();

        list = (ListView) findViewById(R.id.lv_settingdisplaydialog_listview);
        adapter = new ThemeAdapter(context);
        list.setAdapter(adapter);

        // Row positions follow this order, from 0 for the aw sample through 3 for the bb sample,
        // matching the aw_, ab_, bw_ and bb_ prefixes.
        adapter.addItem(context.getResources().getDrawable(R.mipmap.sample_aw), "Plastic White");
        adapter.addItem(context.getResources().getDrawable(R.mipmap.sample_ab), "Plastic Black");
        adapter.addItem(context.getResources().getDrawable(R.mipmap.sample_bw), "Metal White");
        adapter.addItem(context.getResources().getDrawable(R.mipmap.sample_bb), "Metal Black");

        list.setOnItemClickListener(itemClickListener);
    }

    private class ThemeItem {
        public Drawable drawable;
        public String label;
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    /**
     * Holds the theme rows in insertion order. getItemId returns the position itself, so ids and
     * positions are interchangeable.
     */
    private class ThemeAdapter extends BaseAdapter {

        private Context context = null;
        private ArrayList<ThemeItem> items = new ArrayList<ThemeItem>();

        public ThemeAdapter(Context context) {
            this.context = context;
        }

        public void addItem(Drawable drawable, String label) {
            ThemeItem item = new ThemeItem();
            item.drawable = drawable;
            item.label = label;

            items.add(item);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when the list offers no recycled view. Otherwise it reuses the
         * ViewHolder kept in the recycled view's tag, which avoids repeating the findViewById
         * lookups. Each call then rebinds the image and label for the given position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog_setting_theme_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivDisplayDialogImage);
                holder.label = (TextView) convertView.findViewById(R.id.tvDisplayDialogName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ThemeItem item = items.get(position);
            // A row without a drawable hides its icon with GONE so the label takes the freed
            // space. VISIBLE must be set again in this branch because a recycled row may have been
            // hidden before.
            if (item.drawable != null) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(item.drawable);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            holder.label.setText(item.label);

            return convertView;
        }
    }

}
