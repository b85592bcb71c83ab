/*
 * Lets a signed-in user edit a profile of nickname, avatar picture, country and province with
 * city, and saves it to a web service. On create the screen wires its views and then calls
 * loadProfile, which posts the session id from a worker thread and fills the fields on the UI
 * thread. The country picker, area picker and album result each write into the shared fields
 * country, province, city and the logo state. submitProfile reads those fields from another worker
 * thread and posts a multipart form with an optional JPEG. It hands the parsed reply to
 * makeResultRunnable, which closes the screen only on success.
 */
package org.norneto.common.circle.activity;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import org.chengpu.album.AlbumLauncher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.norneto.common.R;
import org.norneto.common.circle.CircleAdapter;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.WechatUserInfo;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.ImageCompressor;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.ParamUtils;
import org.norneto.common.util.SessionManager;

public class MyProfileEditActivity extends AppCompatActivity {
    /**
     * Used both as the log tag and as the page name reported to the analytics agent in onResume
     * and onPause.
     */
    private static final String TAG = MyProfileEditActivity.class.getSimpleName();

    private EditText etNickName;
    private ImageView ivLogo;
    private TextView tvCountry, tvArea;
    /**
     * Filled by loadProfile or by the pickers and sent as they stand by submitProfile; province
     * and city are reset to empty strings when a country other than the one the area picker
     * accepts is chosen.
     */
    private String country;
    private String province;
    private String city;

    private String openId;
    private String nickName;

    // Source of the logo shown in the preview: a remote URL or a local file path
    private String logoUrl = "";
    /**
     * Local album path of the picked picture; only setLogoFromList sets it, and submitProfile
     * reads the file from it.
     */
    private String logoPath = "";
    /**
     * Becomes true once an album picture is picked; submitProfile always sends it as the text
     * "true" or "false" and attaches a file only when it is true.
     */
    private boolean logoUploaded = false;
    /**
     * Made visible when a submit starts and hidden again from the submit thread's finally block.
     */
    private ProgressBar progressBar;

    // 1 = logo loaded from the server, 2 = logo picked from the local album
    private int logoType = 1;


    /**
     * Builds the UI-thread step that ends a submit. Any non-null result shows retMsg, and only
     * retCode 0 finishes with RESULT_OK, so a server error or the -100 result built from an
     * exception keeps the screen and its edits open. A null result (empty body) does nothing.
     */
    private <T> Runnable makeResultRunnable(final JsonResult<T> jsonObject) {
        return new Runnable() {
            public void run() {
                if (jsonObject != null) {
                    Toast.makeText(MyProfileEditActivity.this, jsonObject.retMsg, Toast.LENGTH_SHORT).show();
                    if (jsonObject.retCode == 0) {
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        };
    }

    /**
     * Opens the screen with a plain startActivity, so no request code is passed to it.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyProfileEditActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Takes only the first path; a null or empty list, or an empty first path, leaves the logo
     * state unchanged. Copying the path into logoUrl lets a tap on the picture open it, and
     * logoType 2 tells the preview the string is a file path.
     */
    private void setLogoFromList(List<String> logos) {
        if (logos != null && logos.size() > 0) {
            String picturePath = logos.get(0);
            if (picturePath != null && picturePath.length() > 0) {
                logoPath = picturePath;
                logoUploaded = true;
                logoUrl = logoPath;
                logoType = 2;
                // Resized and center-cropped to the same square pictureWidth that onCreate gives
                // ivLogo, so the preview fills the view exactly.
                Picasso.with(this).load(new File(logoPath)).resize(CircleAdapter.pictureWidth, CircleAdapter.pictureWidth).centerCrop().into(ivLogo);
            }
        }
    }

    /**
     * Picking any country other than the fixed one clears province, city and the area label,
     * because the area picker serves only that one; picking it again keeps the province and city
     * already held.
     */
    public void showCountryPicker() {
        final CountryPicker countryPicker = CountryPicker.newInstance("选择国家");
        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                tvCountry.setText(name);
                country = name;
                if (!"中国".equals(country)) {
                    province = "";
                    city = "";
                    tvArea.setText("");
                }
                // The listener dismisses the dialog itself once a country is taken.
                countryPicker.dismiss();
            }
        });
        countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    public void showAreaPicker() {
        // Also refuses when country is still null, since equals on the literal returns false for
        // null.
        if (!"中国".equals(country)) {
            Toast.makeText(this, "目前只支持中国填写地区信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // Hides the soft keyboard first so it does not cover the wheel picker.
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNickName.getWindowToken(), 0);
        // The picker opens preset to the current province and city and shows only those two
        // levels, which is why onSelected reads just strings[0] and strings[1].
        CityPicker cityPicker = new CityPicker.Builder(this).textSize(20)
                .titleTextColor("#000000").backgroundPop(0xA0000000)
                .onlyShowProvinceAndCity(true).province(province).city(city)
                .textColor(Color.parseColor("#000000")).provinceCyclic(true).cityCyclic(false).districtCyclic(false)
                .visibleItemsCount(7).itemPadding(10).build();
        cityPicker.show();
        cityPicker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
            @Override
            public void onSelected(String... strings) {
                province = strings[0];
                city = strings[1];
                tvArea.setText(province + " " + city);
            }

            // Cancelling leaves province, city and the label as they were.
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Runs the request on a new thread because OkHttp execute blocks. A non-2xx status only logs
     * and returns, leaving the fields as laid out; a parsed reply is applied on the UI thread
     * because it touches views.
     */
    public void loadProfile() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                OkHttpClient client = ApiClient.getHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                // The session id is the only parameter; the service identifies the profile from
                // it.
                builder.add("session_id", SessionManager.getInstance().getSessionId());
                FormBody formBody = builder.build();

                String url = "https://app.example/service/my_wechat_profile";
                Logger.logInfo(TAG, "url:" + url);
                final Request request =
                        new Request.Builder()
                                .url(url)
                                .post(formBody)
                                .build();
                Response response = null;
                String data = null;
                try {
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                    // result as a WechatUserInfo instead of a generic map.
                    Type type = new TypeToken<JsonResult<WechatUserInfo>>(){}.getType();
                    response = client.newCall(request).execute();
                    if(!response.isSuccessful()){
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                        return;
                    }
                    data = response.body().string();
                    if(data != null){
                        final JsonResult<WechatUserInfo> jsonResult = new Gson().fromJson(data, type);
                        MyProfileEditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int flag = 0;
                                String message = "";
                                // Only retCode 0 with a non-null result fills the form; every
                                // other case ends with a toast, using retMsg for a server error
                                // and a fixed message when result is missing.
                                if (jsonResult.retCode == 0) {
                                    WechatUserInfo userInfo = jsonResult.result;
                                    if(userInfo != null){
                                        flag = 1;
                                        etNickName.setText(userInfo.getNickName());
                                        openId = userInfo.getOpenId();
                                        nickName = userInfo.getNickName();
                                        if (userInfo.getLocalImageUrl() != null) {
                                            // Built as host prefix plus relative path plus a
                                            // version query: a path "/a.jpg" with version 3 gives
                                            // the prefix followed by "/a.jpg?v=3", so a changed
                                            // version yields a different URL for Picasso to load.
                                            String imageUrl = "http://pic.app.example" + userInfo.getLocalImageUrl()
                                                    + "?v=" + userInfo.getLocalImageVersion();
                                            logoUrl = imageUrl;
                                            // Marks the logo as remote, so the preview is opened
                                            // with local set to false.
                                            logoType = 1;
                                            Logger.logInfo(TAG, "userInfo.getLocalImageUrl():" + imageUrl);
                                            Picasso.with(MyProfileEditActivity.this).load(imageUrl).resize(
                                                    CircleAdapter.pictureWidth, CircleAdapter.pictureWidth).centerCrop().into(ivLogo);
                                        }
                                            // Each part is applied only when the server sent it,
                                            // so a null country keeps the current text; province
                                            // "A" with city "B" gives the label "A B", and city
                                            // "B" alone gives "B".
                                            String label = "";
                                            if (userInfo.getCountry() != null) {
                                                country = userInfo.getCountry();
                                                tvCountry.setText(userInfo.getCountry());
                                            }
                                            if (userInfo.getProvince() != null) {
                                                label = userInfo.getProvince() + " ";
                                                province = userInfo.getProvince();
                                            }
                                            if (userInfo.getCity() != null) {
                                                label += userInfo.getCity();
                                                city = userInfo.getCity();
                                            }
                                            tvArea.setText(label);
                                    }else{
                                        flag = 0;
                                        message = "获取用户资料失败";
                                    }
                                } else {
                                    flag = 0;
                                    message = jsonResult.retMsg;
                                }
                                // Only failures produce a toast; a successful load is silent.
                                if (flag == 0) {
                                    Toast.makeText(MyProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }catch(IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }catch(Exception e){
                    // Any other failure, such as a parse error, is logged with the raw body so the
                    // reply can be inspected.
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Runs on every path, including the early return after a bad status, so the
                    // response is always released.
                    IoUtils.closeQuietly(response);
                }
            }
        };
        thread.start();
    }

    /**
     * The nickname text is read here on the UI thread before the worker starts; country, province,
     * city and the logo fields are read later from the worker thread when the form is built.
     */
    public void submitProfile() {
        final String nickName = etNickName.getText().toString();
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(){
            @Override
            public void run() {
                OkHttpClient client = ApiClient.getHttpClient();
                // A multipart body is used instead of a form body so that the picture can travel
                // as a file part alongside the text fields.
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.addFormDataPart("session_id", SessionManager.getInstance().getSessionId());
                builder.addFormDataPart("nick_name", ParamUtils.safeString(nickName));
                builder.addFormDataPart("country", ParamUtils.safeString(country));
                builder.addFormDataPart("province", ParamUtils.safeString(province));
                builder.addFormDataPart("city", ParamUtils.safeString(city));

                builder.addFormDataPart("logo_uploaded", String.valueOf(logoUploaded));
                // A picked picture adds a part only when its path is non-empty and compression
                // produced bytes, so a failed decode sends logo_uploaded true with no file part.
                if (logoUploaded) {
                    if (logoPath != null && logoPath.length() > 0) {
                        // Decoding is sampled against the screen size to bound memory for large
                        // photos, and the bitmap is then re-encoded as JPEG at quality 100.
                        Bitmap bitmap = ImageCompressor.decodeSampledBitmap(
                                new File(logoPath),
                                ScreenUtils.getScreenWidth(),
                                ScreenUtils.getScreenHeight());
                        byte[] bitmapData = ImageUtils.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 100);
                        if(bitmapData != null && bitmapData.length > 0){
                            RequestBody imageContent =
                                    RequestBody.create(MediaType.parse("image/jpeg"), bitmapData);
                            // The part's file name is the local path itself.
                            builder.addFormDataPart("logo_content", logoPath, imageContent);
                        }
                    }
                }

                MultipartBody formBody = builder.build();
                String url = "https://app.example/service/my_wechat_profile_update";
                final Request request =
                        new Request.Builder()
                                .url(url)
                                .post(formBody)
                                .build();
                Response response = null;
                String data = null;
                JsonResult<String> jsonObject = null;
                try {
                    // As in loadProfile, the TypeToken keeps the generic type, here with a plain
                    // String result.
                    Type type = new TypeToken<JsonResult<String>>() {
                    }.getType();
                    response = client.newCall(request).execute();
                    if(!response.isSuccessful()){
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                        jsonObject = new JsonResult<String>();
                        jsonObject.retCode = -100;
                        jsonObject.retMsg = "保存失败";
                        // Returning here still runs the finally block, which hides the progress
                        // bar and posts the result step, which shows that message.
                        return;
                    }
                    data = response.body().string();
                    // Gson returns null for an empty body, which leaves jsonObject null; the
                    // result step then does nothing and only the progress bar is hidden.
                    if(data != null){
                        jsonObject = new Gson().fromJson(data, type);
                    }
                } catch (Exception e) {
                    // Any failure, including a parse error, becomes retCode -100 carrying the
                    // exception message. makeResultRunnable then shows that message.
                    jsonObject = new JsonResult<String>();
                    jsonObject.retCode = -100;
                    jsonObject.retMsg = e.getMessage();
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(response);
                    // Both runnables go to the same main-thread queue in order, so the progress
                    // bar is hidden before the result toast is shown or the screen finishes.
                    MyProfileEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    Runnable runnable = makeResultRunnable(jsonObject);
                    MyProfileEditActivity.this.runOnUiThread(runnable);
                }
            }
        };
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 100 matches the one passed to AlbumLauncher.start in onCreate; a cancelled
        // pick, or any other result, is ignored.
        if(requestCode == 100 && resultCode == RESULT_OK){
            List<String> picturePaths = AlbumLauncher.parseResult(data);
            setLogoFromList(picturePaths);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_edit);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ivLogo = (ImageView)findViewById(R.id.ivLogo);
        // The logo view is forced to a square of pictureWidth before layout, the same size both
        // Picasso loads resize to.
        ViewGroup.LayoutParams params = ivLogo.getLayoutParams();
        params.height = CircleAdapter.pictureWidth;
        params.width = CircleAdapter.pictureWidth;
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the preview once a logo exists, from either the server or the album;
                // with an empty logoUrl the tap does nothing.
                if (logoUrl.length() > 0) {
                    List<String> urls = new ArrayList<String>();
                    urls.add(logoUrl);
                    Intent intent = new Intent(MyProfileEditActivity.this, CirclePicPreviewActivity.class);
                    intent.putExtra("position", 0);
                    // The list is built as an ArrayList just above, so this cast always holds.
                    intent.putStringArrayListExtra("urls", (ArrayList<String>) urls);
                    if (logoType == 2) {
                        intent.putExtra("local", true);
                    } else {
                        intent.putExtra("local", false);
                    }

                    MyProfileEditActivity.this.startActivity(intent);
                }
            }
        });

        ImageView ivAdd = (ImageView)findViewById(R.id.ivAdd);
        ViewGroup.LayoutParams paramsAdd = ivAdd.getLayoutParams();
        paramsAdd.height = CircleAdapter.pictureWidth;
        paramsAdd.width = CircleAdapter.pictureWidth;

        Drawable drawable = null;
        // Both branches set the same scale type; they differ only in the drawable lookup, because
        // the theme-aware getDrawable overload exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivAdd.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            drawable = getResources().getDrawable(R.drawable.ic_add, getTheme());
        } else  {
            ivAdd.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            drawable = getResources().getDrawable(R.drawable.ic_add);
        }
        ivAdd.setImageDrawable(drawable);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes request code 100 along with the theme's primary colors for the album
                // screen; the pick comes back through onActivityResult.
                AlbumLauncher.start(MyProfileEditActivity.this, 100, 1,
                        ContextCompat.getColor(MyProfileEditActivity.this, R.color.colorPrimary)
                        , ContextCompat.getColor(MyProfileEditActivity.this, R.color.colorPrimaryDark));
            }
        });

        Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickName = etNickName.getText().toString();
                // Length is counted in UTF-16 chars by String.length, so text of 1 to 29 chars
                // passes; an empty field or 30 chars is rejected with a toast and nothing is sent.
                if (nickName == null || nickName.length() < 1 || nickName.length() > 29) {
                    Toast.makeText(MyProfileEditActivity.this, "昵称长度限定为1-29个字", Toast.LENGTH_SHORT).show();
                } else {
                    MyProfileEditActivity.this.submitProfile();
                }
            }
        });

        // Found after the update button's listener is set, which is fine because that listener
        // runs only on a click, long after onCreate has finished.
        etNickName = (EditText)findViewById(R.id.etNickName);

        // The label, the value text and the button each open the same country picker; the area row
        // below repeats this pattern for the area picker.
        TextView tvCountryLabel = (TextView) findViewById(R.id.tvCountryLabel);
        tvCountryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryPicker();
            }
        });

        tvCountry = (TextView) findViewById(R.id.tvCountry);
        tvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryPicker();
            }
        });

        Button btnCountry = (Button) findViewById(R.id.btnCountry);
        btnCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryPicker();
            }
        });

        TextView tvAreaLabel = (TextView) findViewById(R.id.tvAreaLabel);
        tvAreaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAreaPicker();
            }
        });

        tvArea = (TextView) findViewById(R.id.tvArea);
        tvArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAreaPicker();
            }
        });

        Button btnArea = (Button) findViewById(R.id.btnArea);
        btnArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAreaPicker();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.sendProgressBar);

        // Called last so that every view the load step writes into has already been found.
        loadProfile();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow finishes without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start here is paired with page end in onPause under the same TAG, so every visit is
        // counted as one page view.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
