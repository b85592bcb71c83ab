// Small replacement for the city picker library, written for this project: two list dialogs,
// province then city, from assets/citypicker/cities.json.
package com.lljjcoder.citypickerview.widget;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's wheel popup, this shows a list dialog of provinces and then a list dialog
 * of that province's cities, with no district step. build reads and parses the whole asset at
 * once, and throws IllegalStateException if the asset is missing or malformed. A single pick gives
 * onSelected; closing either dialog without a pick gives onCancel. The preset province and city
 * mark the checked rows only when they match a name exactly; otherwise no row is checked.
 */
public class CityPicker {

    public interface OnCityItemClickListener {
        /** Here always the province and the city. */
        void onSelected(String... citySelected);

        void onCancel();
    }

    private final Builder builder;
    private OnCityItemClickListener listener;
    private final List<String> provinces = new ArrayList<>();
    private final List<String[]> cities = new ArrayList<>();

    private CityPicker(Builder builder) {
        this.builder = builder;
        try (InputStream in = builder.context.getAssets().open("citypicker/cities.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject province = array.getJSONObject(i);
                JSONArray names = province.getJSONArray("cities");
                String[] list = new String[names.length()];
                for (int j = 0; j < list.length; j++) {
                    list[j] = names.getString(j);
                }
                provinces.add(province.getString("name"));
                cities.add(list);
            }
        } catch (Exception e) {
            throw new IllegalStateException("citypicker/cities.json is missing or unreadable", e);
        }
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        final boolean[] chosen = {false};
        new AlertDialog.Builder(builder.context).setTitle("选择省份")
                .setSingleChoiceItems(provinces.toArray(new String[0]), provinces.indexOf(builder.province),
                        (dialog, which) -> {
                            chosen[0] = true;
                            dialog.dismiss();
                            showCities(which);
                        })
                .setNegativeButton("取消", null)
                .setOnDismissListener(dialog -> cancelUnless(chosen[0]))
                .show();
    }

    private void showCities(final int province) {
        final boolean[] chosen = {false};
        final String[] names = cities.get(province);
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(builder.city)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(builder.context).setTitle(provinces.get(province))
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    chosen[0] = true;
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onSelected(provinces.get(province), names[which]);
                    }
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(dialog -> cancelUnless(chosen[0]))
                .show();
    }

    private void cancelUnless(boolean chosen) {
        if (!chosen && listener != null) {
            listener.onCancel();
        }
    }

    /** Only context, province and city are used; the look settings are kept and ignored. */
    public static class Builder {
        private final Context context;
        private String province, city, titleTextColor;
        private int textSize, backgroundPop, textColor, visibleItemsCount, itemPadding;
        private boolean onlyShowProvinceAndCity, provinceCyclic, cityCyclic, districtCyclic;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder titleTextColor(String titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public Builder backgroundPop(int backgroundPop) {
            this.backgroundPop = backgroundPop;
            return this;
        }

        public Builder onlyShowProvinceAndCity(boolean onlyShowProvinceAndCity) {
            this.onlyShowProvinceAndCity = onlyShowProvinceAndCity;
            return this;
        }

        public Builder province(String province) {
            this.province = province;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder provinceCyclic(boolean provinceCyclic) {
            this.provinceCyclic = provinceCyclic;
            return this;
        }

        public Builder cityCyclic(boolean cityCyclic) {
            this.cityCyclic = cityCyclic;
            return this;
        }

        public Builder districtCyclic(boolean districtCyclic) {
            this.districtCyclic = districtCyclic;
            return this;
        }

        public Builder visibleItemsCount(int visibleItemsCount) {
            this.visibleItemsCount = visibleItemsCount;
            return this;
        }

        public Builder itemPadding(int itemPadding) {
            this.itemPadding = itemPadding;
            return this;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }
}
