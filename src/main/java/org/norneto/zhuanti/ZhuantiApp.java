package org.norneto.zhuanti;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.Utils;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.norneto.common.util.ApiClient;
import org.norneto.common.util.Logger;
import org.norneto.common.util.SettingsHelper;
import org.norneto.zhuanti.db.DaoMaster;
import org.norneto.zhuanti.db.DaoSession;
import org.norneto.zhuanti.db.NoCreateDevOpenHelper;

public class ZhuantiApp extends Application {

    /**
     * Assigned in onCreate; getInstance() returns null until then.
     */
    private static ZhuantiApp instance;

    public static ZhuantiApp getInstance() {
        return instance;
    }

    private static final String logTag = ZhuantiApp.class.getSimpleName();

    protected DaoSession daoSession;
    private Context appContext;


    /**
     * Receivers must listen for the action "CODE_EVENT" and read the extra key "code"; both are
     * plain strings, so a mismatch fails silently.
     */
    public static void broadcastCode(Context context, String code) {
        Intent intent = new Intent("CODE_EVENT");
        // You can also include some extra data.
        intent.putExtra("code", code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    // Copies the bundled dictionary database out of the assets when it is not there yet.
    private void copyDictDatabase() throws IOException {
        // Same name the helper opens below, so the session reads this copied file.
        File f = getApplicationContext().getDatabasePath("dict.db");
        File parent = f.getParentFile();

        if (!parent.exists()) {
            parent.mkdirs();
            Logger.logInfo(logTag, parent.getAbsolutePath() + " maked.");
        }
        // An existing file is never overwritten, so a copy from an earlier launch is kept even
        // after the asset changes. The copy is written beside it and renamed when whole, so an
        // interrupted copy leaves no dict.db and is made again on the next launch.
        if (!f.exists()) {
            File part = new File(f.getPath() + ".part");
            InputStream is = getApplicationContext().getAssets().open("dict.db");
            OutputStream os = new FileOutputStream(part);
            byte[] buffer = new byte[2048];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            CloseUtils.closeIOQuietly(is);
            CloseUtils.closeIOQuietly(os);
            if (!part.renameTo(f)) {
                throw new IOException("cannot rename " + part);
            }
        }

    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance() already works for the rest of startup.
        instance = this;


        appContext = getApplicationContext();

        MobclickAgent.setScenarioType(appContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCatchUncaughtExceptions(true);

        SettingsHelper.init(this.getApplicationContext(), "setting", Context.MODE_PRIVATE);
        try {
            // Pictures go through the app's one HTTP client, so the api.server setting reaches them too.
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .downloader(new OkHttp3Downloader(ApiClient.getHttpClient())).build());
        } catch (IllegalStateException e) {
            // Already set by an earlier start in this process: Picasso's singleton is static.
        }
        try {
            // The copy has to finish before the helper opens "dict.db".
            copyDictDatabase();
            org.greenrobot.greendao.database.Database db = new NoCreateDevOpenHelper(this, "dict.db").getWritableDb();
            DaoMaster daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            Utils.init(this);

        } catch (IOException e) {
            Logger.logInfoWithThrowable(logTag, "", e);
        }

    }


}
