// Small replacement for the country picker library's dialog, written for this project: a short list
// of countries by their Chinese names, without flags.
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Unlike the library's picker, which lists all countries with flags and a search field, this lists
 * ten fixed countries and always passes 0 as the flag resource.
 */
public class CountryPicker extends DialogFragment {

    // name, ISO code, dial code
    private static final String[][] COUNTRIES = {
            {"中国", "CN", "+86"}, {"美国", "US", "+1"}, {"日本", "JP", "+81"}, {"英国", "GB", "+44"},
            {"法国", "FR", "+33"}, {"德国", "DE", "+49"}, {"加拿大", "CA", "+1"}, {"澳大利亚", "AU", "+61"},
            {"韩国", "KR", "+82"}, {"新加坡", "SG", "+65"}};

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString("dialogTitle"));
        }
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = COUNTRIES[i][0];
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    String[] c = COUNTRIES[position];
                    listener.onSelectCountry(c[0], c[1], c[2], 0);
                }
            }
        });
        return list;
    }
}
