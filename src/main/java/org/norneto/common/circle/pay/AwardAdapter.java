/*
 * Lists the current user's past tips in a RecyclerView, paging them from the server and caching
 * the accumulated list on disk. The constructor shows the cached list at once and then requests
 * page 1 as a refresh; after that, onRefresh and onLoadMore drive requests from a
 * SwipeToLoadLayout. Each request runs on a worker thread, while the list, pageNo and hasMore
 * change only inside a main-thread callback, and the caller's done callback is posted after it so
 * it sees the updated hasMore. Rows show the recipient as a profile link, the amount grossed up by
 * the platform fee rate, and the start time.
 */
package org.norneto.common.circle.pay;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.norneto.cache.DiskCache;
import org.norneto.cache.DiskCacheFactory;
import org.norneto.common.R;
import org.norneto.common.circle.CircleConfig;
import org.norneto.common.circle.activity.UserProfileActivity;
import org.norneto.common.circle.json.AwardInfo;
import org.norneto.common.circle.json.DataPage;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.ParamUtils;
import org.norneto.common.util.SessionManager;

public class AwardAdapter extends RecyclerView.Adapter {

    private static final String TAG = AwardAdapter.class.getName();
    /**
     * Changed only on the main thread once a page arrives; the constructor replaces it with the
     * cached copy.
     */
    List<AwardInfo> awards = new ArrayList<>();
    private Activity activity;
    /**
     * Last page that loaded successfully; onLoadMore asks for pageNo + 1.
     */
    private int pageNo = 1;
    /**
     * Taken from the last applied page's hasNextPage; onLoadMore checks it before making any
     * request.
     */
    private boolean hasMore = true;

    /**
     * Null if opening failed; pages still load then, but are not saved.
     */
    private DiskCache cache;

    /**
     * Shown when a loaded page leaves the list empty and hidden otherwise; may be null.
     */
    private View emptyView;

    public AwardAdapter(Activity activity, View emptyView) {
        this.activity = activity;
        this.emptyView = emptyView;

        try {
            // A 1 MiB cache whose entries live three days, opened with the app version code.
            long size = 1024 * 1024L;
            long version = AppUtils.getAppVersionCode();
            this.cache = DiskCacheFactory.open(activity, version, size, TimeUnit.DAYS.toMillis(3), new Gson());

            java.lang.reflect.Type type = new TypeToken<List<AwardInfo>>() {}.getType();
            // Prefills rows from the last saved list so the screen has content before the network
            // answers; a missing entry yields null and falls back to an empty list.
            awards = cache.get("my_pay_list", type);
            if(awards == null) {
                awards = new ArrayList<>();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Starts a page-1 refresh that replaces the cached rows when it succeeds.
        loadData(null, CircleConfig.getInstance().getPageSize(), pageNo, true);
    }

    /**
     * Formats epoch milliseconds as local date and time in the device's default time zone.
     */
    public static String formatTime(long date) {
        SimpleDateFormat myFmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return myFmt.format(new Date(date));
    }

    @Override
    public int getItemCount() {
        return awards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        bindItemView((PayViewHolder)v, i);
    }

    /**
     * Posts page_no and page_size, then applies the page on the main thread: refresh clears the
     * list first, otherwise rows are appended. The list, pageNo, cache and hasMore change only
     * when retCode is 0 and a page is present. A nonzero retCode shows retMsg as a toast, while
     * HTTP and parse failures are only logged. onDone runs in every case.
     */
    public void loadData(final Runnable onDone, final int pageSize, final int page, final boolean refresh) {

        new Thread() {
            @Override
            public void run() {

                OkHttpClient client = ApiClient.getClient();

                FormBody.Builder body = new FormBody.Builder()
                    .add("session_id", SessionManager.getInstance().getSessionId());

                body.add("page_size", String.valueOf(pageSize));
                body.add("page_no", String.valueOf(page));

                FormBody form = body.build();
                String url = "https://circleapp.example/service/my_pay_list";

                Logger.logInfo(TAG, "url:" + url + " page_size:" + pageSize + " page_no:" + page);

                Request request = new Request.Builder().url(url).post(form).build();
                String data = null;
                Response response = null;
                try {

                    java.lang.reflect.Type type = new TypeToken<JsonResult<DataPage<AwardInfo>>>() {}.getType();

                    response = client.newCall(request).execute();

                    if(response.isSuccessful()) {
                        data = response.body().string();
                        if(data != null) {

                            // Parsed on the worker thread; only the part that touches the list and
                            // views is posted.
                            final JsonResult<DataPage<AwardInfo>> result = new Gson().fromJson(data, type);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(result.retCode != 0) {
                                        Toast.makeText(activity, result.retMsg, Toast.LENGTH_SHORT).show();
                                    }else {
                                        DataPage<AwardInfo> data = result.result;
                                        if(data != null) {

                                            if(refresh) {
                                                awards.clear();
                                            }

                                            awards.addAll(data.getRecord());
                                            // Set only here, so a failed load-more leaves pageNo
                                            // on the last good page and the next attempt asks for
                                            // the same page again.
                                            pageNo = page;
                                            try {
                                                // Stores the whole accumulated list under the key
                                                // the constructor reads, not just this page; there
                                                // is no cache when opening it failed.
                                                if(cache != null) {
                                                    cache.put("my_pay_list", awards);
                                                }
                                            } catch (IOException e) {
                                                Log.e(TAG, e.getMessage(), e);
                                            }
                                            // Read by onLoadMore's callback, which runs after this
                                            // one, to enable or disable further loading.
                                            hasMore = data.hasNextPage();
                                            //update the view
                                            notifyDataSetChanged();

                                            if(emptyView != null) {
                                                emptyView.setVisibility(awards.size() == 0 ? View.VISIBLE : View.GONE);
                                            }
                                        }
                                    }
                                }
                            });
                        }

                    }else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    }

                }catch (IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Closes the response on every path, including after a parse failure.
                    IoUtils.closeQuietly(response);
                }
                // Posted after the result Runnable, so in the main thread's queue it runs once the
                // page has been applied and hasMore updated.
                if(onDone != null) {
                    activity.runOnUiThread(onDone);
                }
            }
        }.start();
    }

    public void bindItemView(PayViewHolder viewHolder, int i) {
        final AwardInfo award = awards.get(i);

        SpanUtils hstr = new SpanUtils();
        // The clickable span opens the recipient's profile; the movement method set next lets it
        // receive taps.
        hstr.append(ParamUtils.toDisplayText(award.getToNickName())).setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                UserProfileActivity.start(activity, award.getToUserId());
            }
        });
        viewHolder.nickNameView.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.nickNameView.setText(hstr.create());

        // Shows the fee before the platform's share, divided by 100: fee 95 with rate 0.05 gives
        // 95 / 0.95 = 100, then 1.0.
        double money = ((award.getFee() + 0.0) / (1 - award.getPlatformFeeRate())) / 100;

        viewHolder.moneyView.setText(ApiClient.formatMoney(money));
        viewHolder.timeView.setText(formatTime(award.getStartTime()));
    }

    public void onLoadMore(final SwipeToLoadLayout swipeToLoadLayout) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                swipeToLoadLayout.setLoadingMore(false);
                swipeToLoadLayout.setLoadMoreEnabled(hasMore);

            }
        };
        // When no pages remain, the callback still runs to stop the spinner and keep load-more
        // disabled. pageNo moves on only when the next page has loaded.
        if(hasMore) {
            // Requests the next page without clearing; the callback reads hasMore only after that
            // page has been applied.
            loadData(r, CircleConfig.getInstance().getPageSize(), pageNo + 1, false);
        }else {
            activity.runOnUiThread(r);
        }
    }

    public void onRefresh(final SwipeToLoadLayout swipeToLoadLayout) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                swipeToLoadLayout.setRefreshing(false);
            }
        };
        // Reset before the request so a refresh always starts at page 1 and turns paging back on.
        pageNo = 1;
        hasMore = true;
        loadData(r, CircleConfig.getInstance().getPageSize(), pageNo, true);
    }


    static class PayViewHolder extends RecyclerView.ViewHolder {
        public TextView nickNameView;
        public TextView moneyView;
        public TextView timeView;

        public PayViewHolder(View view) {
            super(view);
            this.nickNameView = view.findViewById(R.id.tvNickName);
            this.moneyView = view.findViewById(R.id.tvMoney);
            this.timeView = view.findViewById(R.id.tvTime);
        }
    }

    /**
     * Inflates one row without attaching it to the parent and stores the holder as the view's tag.
     */
    public PayViewHolder createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_my_pay, parent, false);

        PayViewHolder viewHolder = new PayViewHolder(view);
        view.setTag(viewHolder);
        return viewHolder;
    }
}
