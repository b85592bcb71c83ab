/*
 * Shows the result of a WeChat payment. onCreate sets the pay_result layout, creates an IWXAPI,
 * and passes it the launching intent. onNewIntent passes later intents to the same api object, so
 * their callbacks reach this instance. A pay response shows a success or failure toast and closes
 * the activity, while a request closes it at once.
 */
package org.norneto.zhuanti.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.norneto.common.util.Logger;
import org.norneto.zhuanti.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = WXPayEntryActivity.class.getSimpleName();
	
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pay_result);
		
    	api = WXAPIFactory.createWXAPI(this, "zhuanti");

        try {
            if(!api.handleIntent(getIntent(), this)) {
            	finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent. The api field is already set
		// here because onCreate always runs before onNewIntent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}
 
	@Override
	public void onReq(BaseReq req) {
		finish();
	}
    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses finish here; a response of any other type leaves the activity open on
        // the pay_result layout.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The failure text is the default, so any errCode other than ERR_OK, including a user
            // cancel, shows it.
            String msg = "赞赏失败，请稍后重试";
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Logger.logInfo(TAG, "payment succeeded");
                msg = "赞赏成功";
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			finish();
        }
    }
}
