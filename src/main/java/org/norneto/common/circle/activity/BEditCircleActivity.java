/*
 * Screen for composing and posting a circle entry made of text, pictures passed in by the caller,
 * an award flag and an optional place. onCreate fills a four-column picture grid from the launch
 * intent and starts a single location fix. The location callback, and a reverse-geocode callback
 * it may trigger, add place radio buttons whose listeners write addressType, selectedAddress and
 * selectedPoint. Pressing send disables the menu item and calls sendCircle, which copies that
 * state, uploads a multipart request on a background thread, then re-enables the item on the UI
 * thread and finishes only on a success result.
 */
package org.norneto.common.circle.activity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.norneto.common.R;
import org.norneto.common.circle.CircleConfig;
import org.norneto.common.circle.CirclePictureAdapter;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.ImageCompressor;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.SessionManager;

public class BEditCircleActivity extends AppCompatActivity {
    private static final String TAG = "BEditCircleActivity";

    /**
     * Created and configured in onCreate and released in onDestroy. The option asks for address
     * details and a single fix.
     */
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;


    /**
     * Shows the message of a result, and finishes with RESULT_OK only when it reports success
     * (retCode 0). A null result (non-2xx response or null body), a server error or a failed
     * request leaves the screen open, so the user can send again once the button is re-enabled.
     */
    private <T> Runnable buildFinishCallback(final JsonResult<T> jsonResult) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (jsonResult != null) {
                    Toast.makeText(BEditCircleActivity.this, jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                    if (jsonResult.retCode == 0) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        };
        return runnable;
    }

    /**
     * A null list launches nothing. The paths travel as a String[] extra under "pictures", which
     * onCreate reads back, and the result returns to the fragment with request code 101.
     */
    public static void startForResult(Fragment fragment, List<String> pictures) {
        if (pictures != null) {
            Intent intent = new Intent(fragment.getContext(), BEditCircleActivity.class);
            intent.putExtra("pictures", pictures.toArray(new String[0]));
            fragment.startActivityForResult(intent, 101);
        }
    }

    private ProgressBar progressBar;
    EditText msgEdit;
    private RadioGroup awardGroup;
    private String sessionId;
    private RecyclerView picturesView;
    /**
     * Appends to the adapter's current list rather than replacing it. A null or empty list leaves
     * the grid unchanged.
     */
    private void setPictures(List<String> pictures) {
        if (pictures != null && pictures.size() > 0) {
            adapter.addPictures(pictures);
            adapter.notifyDataSetChanged();
        }
    }
    CirclePictureAdapter adapter;

    public void sendCircle(final MenuItem menuItem) {
        // The form state is copied on the UI thread before the worker starts, so radio or text
        // changes made during the upload do not change what is sent.
        final String text = msgEdit.getText().toString();
        final int addressTypeValue = addressType;
        final String address = selectedAddress;
        final List<String> pictures = adapter.getPictures();
        final LatLonPoint point = selectedPoint;
        // This is true only when rbHasAward is the checked button. If no button is checked,
        // getCheckedRadioButtonId returns -1, so the result is false.
        final boolean hasAward = awardGroup.getCheckedRadioButtonId() != R.id.rbNoAward &&
                awardGroup.getCheckedRadioButtonId() == R.id.rbHasAward;
        progressBar.setVisibility(View.VISIBLE);
        final boolean award = hasAward;
        // OkHttp's execute() blocks, so the request runs on a plain thread. Views are touched only
        // through runOnUiThread.
        new Thread() {
            public void run() {
                OkHttpClient httpClient = ApiClient.getHttpClient();
                MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
                // The session id is read once in onCreate. When it is null the part is omitted
                // rather than sent empty.
                if (sessionId != null) {
                    multipartBodyBuilder.addFormDataPart("session_id", sessionId);
                }
                multipartBodyBuilder.addFormDataPart("text_msg", text);
                multipartBodyBuilder.addFormDataPart("address_type", String.valueOf(addressTypeValue));
                multipartBodyBuilder.addFormDataPart("award", String.valueOf(award));
                if (address != null) {
                    multipartBodyBuilder.addFormDataPart("address", address);
                }
                // Only a type-3 selection sets a point, so coordinates are sent for detailed
                // addresses only.
                if (point != null) {
                    multipartBodyBuilder.addFormDataPart("latitude", String.valueOf(point.getLatitude()));
                    multipartBodyBuilder.addFormDataPart("longitude", String.valueOf(point.getLongitude()));
                }
                // The count is the size of the whole list, while parts are numbered only for
                // pictures that encode successfully. For example, paths ["a", "", "c"] give
                // picture_size 3 and parts picture0 and picture1.
                multipartBodyBuilder.addFormDataPart("picture_size", String.valueOf(pictures.size()));
                int index = 0;
                for (String picture : pictures) {
                    if (picture != null && picture.length() > 0) {
                        try {
                            // Each file is decoded down-sampled toward the screen size, then
                            // re-encoded as JPEG at quality 100. The part's filename is the local
                            // path.
                            Bitmap bmp = ImageCompressor.decodeSampledBitmap(new File(picture),
                                    com.blankj.utilcode.util.ScreenUtils.getScreenWidth(), com.blankj.utilcode.util.ScreenUtils.getScreenHeight());
                            byte[] bytes = com.blankj.utilcode.util.ImageUtils.bitmap2Bytes(bmp, Bitmap.CompressFormat.JPEG, 100);
                            RequestBody requestBody = RequestBody.create(MediaType.
                                    parse("image/jpeg"), bytes);
                            multipartBodyBuilder.addFormDataPart("picture" + index, picture, requestBody);
                            index++;
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }
                MultipartBody multipartBody = multipartBodyBuilder.build();

                String url = "https://api.example/service/post_circle";
                Request request = new Request.Builder()
                        .url(url)
                        .post(multipartBody)
                        .build();

                JsonResult<String> jsonResult = null;
                // An anonymous TypeToken subclass keeps the generic argument, so Gson can build a
                // JsonResult<String> despite type erasure.
                Type type = new TypeToken<JsonResult<String>>() {
                }.getType();
                String data = null;
                Response response = null;
                try {
                    response = httpClient.newCall(request).execute();
                    // A non-2xx status leaves jsonResult null, so the finish callback shows
                    // nothing and the screen stays open.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    } else if ((data = response.body().string()) != null) {
                        jsonResult = new Gson().fromJson(data, type);
                    }
                } catch (Exception e2) {
                    jsonResult = new JsonResult<>();
                    jsonResult.retCode = -100;
                    jsonResult.retMsg = "发送超时";
                    Log.e(TAG, "data:" + data, e2);
                } finally {
                    IoUtils.closeQuietly(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuItem.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // The callback is posted after the reset runnable, so on the main thread the
                // button is re-enabled before the result is shown or the activity finishes.
                Runnable runnable = buildFinishCallback(jsonResult);
                runOnUiThread(runnable);
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK is handled. The picked paths are parsed from the
        // returned intent and appended to the grid.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                List<String> pictures = org.chengpu.album.AlbumLauncher.parseResult(data);
                setPictures(pictures);
            }
        }
    }

    RadioGroup positionGroup;
    /**
     * Each value is set together with selectedAddress and selectedPoint by one radio listener. 0
     * means no place with "" and null. 1 means the city name. 2 means city plus district. 3 means
     * a detailed label with its coordinates.
     */
    private int addressType = 0; // 0 不在意,1：city,2：区域，3：详细地址
    private String selectedAddress = "";
    private LatLonPoint selectedPoint;

    /**
     * Because the fix is single, this normally runs once per startLocation call. Each button it
     * adds is appended after the static rbNoPos button in positionGroup.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        // A new GeocodeSearch is created per request and kept in the field. The result arrives
        // asynchronously in searchListener.onRegeocodeSearched.
        public void requestRegeocode(AMapLocation aMapLocation) {
            geocodeSearch = new GeocodeSearch(BEditCircleActivity.this);
            geocodeSearch.setOnGeocodeSearchListener(searchListener);

            double latitude = aMapLocation.getLatitude();
            double longitude = aMapLocation.getLongitude();
            final LatLonPoint point = new LatLonPoint(latitude, longitude);
            // The query searches within radius 200 of the fixed point, using the "autonavi"
            // coordinate type.
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(point, 200, "autonavi");
            geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // The city button is inflated before the error check. On a failed fix it is discarded
            // and no place buttons are added.
            RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
            // Every button comes from the same layout. Clearing the inflated id stops several
            // children from sharing one id, which the RadioGroup needs to keep a single checked
            // button.
            btn.setId(View.NO_ID);
            Logger.logInfo(TAG, "ErrorCode:" + aMapLocation.getErrorCode());
            if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                return;
            }

            final String city = aMapLocation.getCity();
            btn.setText(city);
            positionGroup.addView(btn);
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        addressType = 1;
                        selectedAddress = city;
                        selectedPoint = null;
                    }
                }
            });

            btn = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
            btn.setId(View.NO_ID);
            // The label concatenates the two names with no separator. For example, city "A" and
            // district "B" give "AB".
            final String district = aMapLocation.getCity() + aMapLocation.getDistrict();
            btn.setText(district);
            positionGroup.addView(btn);
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        addressType = 2;
                        selectedAddress = district;
                        selectedPoint = null;
                    }
                }
            });

            // With an AOI name, the detailed option uses the fix's own coordinates. Without one,
            // the detailed option depends on the reverse-geocode callback.
            String aoiName = aMapLocation.getAoiName();
            if (aoiName != null && aoiName.length() > 0) {
                btn = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                btn.setId(View.NO_ID);
                final String detail = aMapLocation.getCity() + aoiName;
                btn.setText(detail);
                positionGroup.addView(btn);
                final LatLonPoint point = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            addressType = 3;
                            selectedAddress = detail;
                            selectedPoint = point;
                        }
                    }
                });
            } else {
                // no AOI name: look up a detailed address by reverse geocoding
                requestRegeocode(aMapLocation);
            }
        }
    };

    GeocodeSearch geocodeSearch;
    private GeocodeSearch.OnGeocodeSearchListener searchListener = new GeocodeSearch.OnGeocodeSearchListener(){
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            // 1000: search succeeded
            if (rCode == 1000) {
                RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
                // Only the first road is used. With no roads, or a result code other than 1000, no
                // detailed button is added.
                List<com.amap.api.services.geocoder.RegeocodeRoad> roads = address.getRoads();
                com.amap.api.services.geocoder.RegeocodeRoad road = null;
                if (roads != null && roads.size() > 0) {
                    road = roads.get(0);
                }

                if (road != null) {
                    final RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                    btn.setId(View.NO_ID);
                    // The label is the geocoded city followed by the road name. The point saved
                    // for upload is the road's point, not the device's fix.
                    final String aoi = address.getCity() + road.getName();
                    btn.setText(aoi);
                    positionGroup.addView(btn);
                    final LatLonPoint point = road.getLatLngPoint();
                    btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                addressType = 3;
                                selectedAddress = aoi;
                                selectedPoint = point;
                            }
                        }
                    });
                }
            }
            //解析result获取地址描述信息
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The page start and end are paired across onResume and onPause, so each visible period of
        // the screen is reported once.
        com.umeng.analytics.MobclickAgent.onPageStart(TAG);
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(TAG);
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b_edit_circle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.sendProgressBar);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        msgEdit = (EditText) findViewById(R.id.etMsg);
        sessionId = SessionManager.getInstance().getSessionId();
        awardGroup = (RadioGroup) findViewById(R.id.rgAward);
        View paytips = findViewById(R.id.tv_paytips);
        // When awards are disabled, the group and its tip are only hidden. sendCircle still reads
        // the group's checked state.
        if (!CircleConfig.getInstance().awardEnabled) {
            awardGroup.setVisibility(View.GONE);
            paytips.setVisibility(View.GONE);
        }

        picturesView = (RecyclerView) findViewById(R.id.recyclerPictures);
        // Expects the String[] extra written by startForResult. The array is copied into a mutable
        // list that the adapter keeps and later extends.
        String[] picturesData = getIntent().getStringArrayExtra("pictures");
        List<String> pictures = new ArrayList<>();
        for (String item : picturesData) {
            pictures.add(item);
        }
        adapter = new CirclePictureAdapter(this, pictures);
        picturesView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        picturesView.setLayoutManager(layoutManager);

        positionGroup = (RadioGroup) findViewById(R.id.rgPositionType);
        // rbNoPos is checked before its listener is attached, so the listener does not fire here.
        // The initial "no place" state comes from the field initializers 0, "" and null.
        positionGroup.check(R.id.rbNoPos);
        ((RadioButton) findViewById(R.id.rbNoPos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addressType = 0;
                    selectedAddress = "";
                    selectedPoint = null;
                }
            }
        });


        // The location client uses the application context. Its listener still refers to this
        // activity, which onDestroy handles by stopping and destroying the client.
        locationClient = new AMapLocationClient(this.getApplicationContext());
        //设置定位监听
        locationClient.setLocationListener(locationListener);
        locationOption = new AMapLocationClientOption();
        // 设置是否需要显示地址信息
        locationOption.setNeedAddress(true);
        // 设置网络请求超时时间
        locationOption.setHttpTimeOut(20000);
        // A single fix means onLocationChanged builds the place buttons once, instead of adding a
        // new set on every update.
        locationOption.setOnceLocation(true);
        // 给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);

        // 开始定位
        locationClient.startLocation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_circle, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping and destroying the client ends any pending fix, so locationListener will not
        // add views to a destroyed activity.
        if (locationClient != null) {
            locationClient.stopLocation();//停止定位
            locationClient.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_circle_send) {
            // The item is disabled before the upload starts, so a second tap cannot send a
            // duplicate post. sendCircle re-enables it in its finally block.
            item.setEnabled(false);
            sendCircle(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
