/*
 * Receives WeChat SDK callbacks. onCreate builds an IWXAPI with the app id resolved from
 * CircleConfig and passes it the launching intent, and the SDK then calls onReq or onResp on this
 * activity. Only SendAuth responses are acted on: success passes the auth code to
 * ZhuantiApp.broadcastCode, and failure shows a toast. Each callback ends in finish, and the
 * activity sets no layout of its own.
 */
package org.norneto.zhuanti.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.norneto.common.util.ApiClient;
import org.norneto.common.util.Logger;
import org.norneto.common.circle.CircleConfig;
import org.norneto.zhuanti.ZhuantiApp;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ApiClient.resolveAppId(CircleConfig.getInstance()
                .getAppKey()), false);

        try {
            // When handleIntent reports that it did not handle the intent, no callback will
            // follow, so the activity closes itself here.
            if (!api.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast holds because the type check above admits only COMMAND_SENDAUTH responses.
            com.tencent.mm.opensdk.modelmsg.SendAuth.Resp authResp = (com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) resp;
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The code itself is not logged; only the fact that it arrived is recorded.
                ZhuantiApp.broadcastCode(this, authResp.code);
                Logger.logInfo(TAG, "code received");
            } else {
                Toast.makeText(this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }

        // Responses of other types skip the branch above and also close the activity here.
        finish();
    }
}
