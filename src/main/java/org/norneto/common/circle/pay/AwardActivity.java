/*
 * Screen for tipping the author of a comment: launched with the comment, circle and recipient in
 * its intent, it shows a title naming the recipient and two fixed-amount buttons. A tap asks the
 * server for a unified order and hands the returned fields to the WeChat SDK as a PayReq. The
 * order request runs on a worker thread, and all UI work, including sending the request to WeChat,
 * is posted back to the main thread. onCreate must run before requestPayment, because it reads the
 * intent into the fields the order form uses and creates wxApi.
 */
package org.norneto.common.circle.pay;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;

import org.norneto.common.R;
import org.norneto.common.circle.activity.UserProfileActivity;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.PayUnifiedOrderResp;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.Logger;
import org.norneto.common.util.SessionManager;

public class AwardActivity extends android.support.v7.app.AppCompatActivity {

    private static final String TAG = AwardActivity.class.getName();

    /**
     * Filled from the intent in onCreate; a missing extra leaves an id at 0 or a name or user id
     * null, and these values go into the order form and title unchanged.
     */
    private long commentId, circleId;
    private String toUser, toUserId;
    /**
     * Intent extra keys shared by start and onCreate; each value must be written and read under
     * the same key.
     */
    private static final String ATTR_COMMENT_ID = "comment_id",
        ATTR_CIRCLE_ID = "circle_id", ATTR_TO_USER_NAME = "to_user", ATTR_TO_USER_ID="to_user_id";

    private android.support.v7.app.ActionBar actionBar;
    private TextView titleView;
    /**
     * Created and registered in onCreate; requestPayment uses it only on the main thread, after an
     * order has been built.
     */
    private IWXAPI wxApi;

    private TextView agreementView;

    /**
     * Packs the four values under the extra keys that onCreate reads back, then launches from the
     * caller's activity.
     */
    public static void start(Activity activity, long commentId, long circleId, String toUserName, String toUserId) {
        Intent intent = new Intent(activity, AwardActivity.class);
        intent.putExtra(ATTR_COMMENT_ID, commentId);
        intent.putExtra(ATTR_CIRCLE_ID, circleId);
        intent.putExtra(ATTR_TO_USER_NAME, toUserName);
        intent.putExtra(ATTR_TO_USER_ID, toUserId);
        activity.startActivity(intent);
    }

    /**
     * Fetches a payment order for fee and, on success, opens WeChat payment. The button stays
     * disabled until the worker finishes and the main-thread callback runs, so repeated taps
     * cannot start parallel orders. The callback re-enables it on every path, because every
     * failure is caught before the callback is posted.
     */
    public void requestPayment(final Button button, final int fee) {

        button.setEnabled(false);

        Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
        new Thread() {
            @Override
            public void run() {

                // Ends up as the toast text: the launch message, the server's retMsg, the HTTP
                // code or the exception message.
                String msg = "";

                OkHttpClient client = ApiClient.getHttpClient();

                // Form fields are the session, circle, comment and the fee passed in, e.g. 100
                // from the first button.
                FormBody.Builder body = new FormBody.Builder()
                    .add("session_id", SessionManager.getInstance().getSessionId());

                body.add("circle_id", String.valueOf(circleId));
                body.add("comment_id", String.valueOf(commentId));
                body.add("fee", String.valueOf(fee));

                FormBody form = body.build();
                String url = "https://circleapp.example/service/pay_unified_order";

                Request request = new Request.Builder().url(url).post(form).build();
                Logger.logInfo(TAG, "url:" + url);

                PayReq payReq = null;
                try {

                    // Captures the full generic type so Gson can fill JsonResult's result field as
                    // a PayUnifiedOrderResp rather than a plain map.
                    Type type = new TypeToken<JsonResult<PayUnifiedOrderResp>>() {}.getType();

                    Response response = client.newCall(request).execute();
                    if(response.isSuccessful()) {
                        String data = response.body().string();
                        if(data != null) {

                            Gson gson = new Gson();
                            JsonResult<PayUnifiedOrderResp> orderResult = gson.fromJson(data, type);
                            // Only retCode 0 builds a request. Any other code, an unsuccessful
                            // response or an exception leaves payReq null, so nothing is sent to
                            // WeChat below.
                            if(orderResult.retCode == 0) {
                                PayUnifiedOrderResp order = orderResult.result;

                                payReq = new PayReq();

                                // Every field but extData is copied unchanged from the server's
                                // order response.
                                payReq.appId			= order.getAppid();
                                payReq.partnerId		= order.getPartnerid();
                                payReq.prepayId			= order.getPrepayid();
                                payReq.nonceStr			= order.getNoncestr();
                                payReq.timeStamp		= order.getTimestamp();
                                payReq.packageValue		= order.getPackageName();
                                payReq.sign				= order.getSign();
                                payReq.extData			= "app data";
                                msg = "正常调起支付，订单号：" + payReq.partnerId;
                            }else {
                                msg = "返回错误"+orderResult.retMsg;
                                Log.d("PAY_GET", msg);
                            }
                        }

                    }else {
                        msg = "服务器请求错误:" + response.code();
                        Log.d("PAY_GET", msg);
                    }

                }catch (Exception ex) {
                    // Also catches parsing failures, e.g. a null orderResult from an empty body,
                    // so the UI callback below is still reached.
                    msg = "异常：" + ex.getMessage();
                    Logger.logInfoWithThrowable("PAY_GET", msg, ex);
                }

                // Copied into finals so the anonymous Runnable can capture them.
                final String finalMsg = msg;
                final PayReq finalPayReq = payReq;
                // Toasts, the WeChat call and the button change must run on the main thread, so
                // the outcome is handed over here.
                AwardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AwardActivity.this, finalMsg, Toast.LENGTH_SHORT).show();

                        if(finalPayReq != null) {
                            wxApi.sendReq(finalPayReq);
                        }
                        button.setEnabled(true);
                    }
                });
            }
        }.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);
        this.actionBar = getSupportActionBar();
        if(this.actionBar != null) {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
        }

        agreementView = findViewById(R.id.textView);
        // The LinkMovementMethod set next makes the anchor in this HTML respond to taps; without
        // it the link shows but does nothing.
        agreementView.setText(Html.fromHtml("支付即代表同意 <a href=\"https://www.circleapp.example/about.jsp\">示例公司赞赏协议</a>"));
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());

        Intent intent = getIntent();
        commentId = intent.getLongExtra(ATTR_COMMENT_ID, 0L);
        circleId = intent.getLongExtra(ATTR_CIRCLE_ID, 0L);
        toUser = intent.getStringExtra(ATTR_TO_USER_NAME);
        toUserId = intent.getStringExtra(ATTR_TO_USER_ID);
        //支付的对象
        titleView = findViewById(R.id.tvTitle);
        SpanUtils hstr = new SpanUtils();
        hstr.append("向");
        // Only a non-empty name becomes a clickable span that opens that user's profile by
        // toUserId; otherwise the title has no name in it.
        if(toUser != null && toUser.length() > 0) {
            hstr.append(toUser).setClickSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    UserProfileActivity.start(AwardActivity.this, toUserId);
                }
            });
        }

        hstr.append("赞赏：");
        // Required for the ClickableSpan on the name to receive taps.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setText(hstr.create());

        // Must happen before any payment tap, since requestPayment's callback dereferences wxApi.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Each button passes a fixed fee: 100 here, 500 for the second.
        final Button b1 = findViewById(R.id.award_btn_1);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //支付
                requestPayment(b1, 100);
            }
        });

        final Button b2 = findViewById(R.id.award_btn_2);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //支付
                requestPayment(b2, 500);
            }
        });

        MobclickAgent.onEvent(this, "award_activity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the page timing started in onResume under the same TAG, before the session pause is
        // recorded.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }
}
