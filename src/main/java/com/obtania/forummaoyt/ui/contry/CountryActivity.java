package com.obtania.forummaoyt.ui.contry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Country (dialling code) picker of the VoIP dial pad (FragmentVoip, request 1).
 * <p>
 * The rows are the dialling prefixes of ContryIconUtils.EMPTY_ICON_MAP in its order, each with its
 * flag. The country name comes from ContryIconUtils.ICON_MAP: both tables list the countries in
 * the same order per flag, so the k-th prefix with a flag gets the k-th name with that flag
 * ("+86", "+852", "+853", "+886" share one flag and get "china", "Hongkong", "macao", "taiwan").
 * The box above filters by name or code. A tap ends with RESULT_OK and extra "countryNumber": the
 * code without "+", e.g. "44".
 */
public class CountryActivity extends ParentActivity {

    /** One row: flag, name (may be empty) and the code without "+". */
    static class Country {
        final int icon;
        final String name;
        final String number;

        Country(int icon, String name, String number) {
            this.icon = icon;
            this.name = name;
            this.number = number;
        }
    }

    private LinearLayout backLayout;
    private TextView titleTv;
    private EditText searchEt;
    private ListView listView;
    private final List<Country> allCountries = new ArrayList<>();
    private final List<Country> shownCountries = new ArrayList<>();
    private CountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        searchEt = (EditText) findViewById(R.id.search_et);
        listView = (ListView) findViewById(R.id.listView);

        titleTv.setText("选择国家和地区");
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        allCountries.addAll(buildCountries());
        shownCountries.addAll(allCountries);
        adapter = new CountryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("countryNumber", shownCountries.get(position).number);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
    }

    /**
     * The prefixes in table order, each named by the next unused name with the same flag.
     */
    static List<Country> buildCountries() {
        Map<Integer, LinkedList<String>> namesByIcon = new HashMap<>();
        for (Map.Entry<String, Integer> entry : ContryIconUtils.ICON_MAP.entrySet()) {
            LinkedList<String> names = namesByIcon.get(entry.getValue());
            if (names == null) {
                names = new LinkedList<>();
                namesByIcon.put(entry.getValue(), names);
            }
            names.add(entry.getKey());
        }
        List<Country> countries = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ContryIconUtils.EMPTY_ICON_MAP.entrySet()) {
            LinkedList<String> names = namesByIcon.get(entry.getValue());
            String name = names == null || names.isEmpty() ? "" : displayName(names.removeFirst());
            countries.add(new Country(entry.getValue(), name, entry.getKey().replace("+", "")));
        }
        return countries;
    }

    /**
     * "south africa" → "South Africa", "sriLanka" → "SriLanka".
     */
    static String displayName(String key) {
        StringBuilder sb = new StringBuilder(key.length());
        boolean start = true;
        for (char c : key.toCharArray()) {
            sb.append(start ? Character.toUpperCase(c) : c);
            start = c == ' ' || c == '-';
        }
        return sb.toString();
    }

    /**
     * Keeps rows whose name contains the text (any case) or whose code starts with it ("+" ignored).
     */
    private void filter(String text) {
        String key = text.trim().toLowerCase(Locale.ROOT);
        String digits = key.replace("+", "");
        shownCountries.clear();
        for (Country country : allCountries) {
            if (TextUtils.isEmpty(key)
                    || country.name.toLowerCase(Locale.ROOT).contains(key)
                    || (!digits.isEmpty() && country.number.startsWith(digits))) {
                shownCountries.add(country);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class CountryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return shownCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CountryActivity.this).inflate(R.layout.item_country, parent, false);
            }
            Country country = shownCountries.get(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(country.icon);
            ((TextView) convertView.findViewById(R.id.name)).setText(country.name);
            ((TextView) convertView.findViewById(R.id.code)).setText("+" + country.number);
            return convertView;
        }
    }
}
