/*
 * Shows the list of payments made to the current user in a RecyclerView, filled page by page from
 * the server and seeded from a disk cache. The constructor restores the cached list and starts
 * loading page 1. After that, onRefresh and onLoadMore call loadPage, which fetches on a
 * background thread and applies the result on the UI thread. Only that UI-thread step changes
 * awardList, pageNo and hasNextPage, and it also rewrites the cache, sets the empty view and
 * notifies the adapter. bindItem fills each row that inflateViewHolder creates.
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
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.norneto.cache.CacheManager;
import org.norneto.cache.DiskCache;
import org.norneto.common.R;
import org.norneto.common.circle.CircleManager;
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

public class AwardListAdapter extends RecyclerView.Adapter {
    private static final String logTag = AwardListAdapter.class.getName();
    private Activity activity;
    private View emptyView;
    private DiskCache cache;
    /**
     * Rows in display order. It holds every page loaded since the last reset, and its size is the
     * item count.
     */
    List<AwardInfo> awardList = new ArrayList<>();
    /**
     * Number of the last page applied. It changes only after that page loads, so a failed
     * load-more asks for the same page again.
     */
    private int pageNo = 1;
    /**
     * Starts true so the first load-more is allowed. After each load it holds the server's answer
     * for the page just applied.
     */
    private boolean hasNextPage = true;

    public AwardListAdapter(Activity activity, View emptyView) {
        this.activity = activity;
        this.emptyView = emptyView;
        try {
            // Opens a disk cache with a size argument of 1024 * 1024 = 1,048,576 and a lifetime
            // argument of three days (259,200,000 ms). If this throws, cache stays null, the
            // restore below is skipped and the list stays the initial empty one.
            cache = CacheManager.open(activity, AppUtils.getAppVersionCode(), 1024 * 1024L, TimeUnit.DAYS.toMillis(3), new Gson());
            // Restores the list saved earlier so rows can show before the network answers. When
            // get yields null, an empty list takes its place.
            awardList = cache.get("to_me_list", new TypeToken<List<AwardInfo>>(){}.getType());
            if (awardList == null) {
                awardList = new ArrayList<>();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Loads page 1 with reset, so the cached rows are replaced, not extended, once the server
        // answers.
        loadPage(null, CircleManager.getInstance().getPageSize(), pageNo, true);
    }

    /**
     * Formats epoch milliseconds as local date and time, e.g. 0 gives 1970-01-01 00:00:00 when the
     * default time zone is UTC.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    @Override
    public int getItemCount() {
        return awardList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AwardViewHolder) holder, position);
    }

    /**
     * Fetches one page and, on the UI thread, appends it or, with reset, replaces the list with
     * it. callback, if given, is posted to the UI thread after the attempt, whether it succeeded
     * or not.
     */
    public void loadPage(final Runnable callback, final int pageSize, final int pageNumber, final boolean reset) {
        new Thread(){
            @Override
            public void run() {
                OkHttpClient httpClient = ApiClient.getHttpClient();
                // The server identifies the user by the current session id and selects the page by
                // page_size and page_no.
                FormBody formBody = new FormBody.Builder()
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("page_size", String.valueOf(pageSize))
                        .add("page_no", String.valueOf(pageNumber)).build();

                String url = "https://appserver.example/service/to_me_list";
                Logger.logInfo(logTag, "url:" + url + " page_size:"+pageSize+" page_no:"+pageNumber);
                final Request request = new Request.Builder().url(url).post(formBody).build();
                Response response = null;
                String responseData = null;
                try {
                    Type type = new TypeToken<JsonResult<DataPage<AwardInfo>>>() {
                    }.getType();
                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        responseData = response.body().string();
                        if (responseData != null) {
                            Gson gson = new Gson();
                            final JsonResult<DataPage<AwardInfo>> result = gson.fromJson(responseData, type);
                            // Applies the page on the UI thread, where the adapter and views must
                            // be touched. This is posted before callback, so callback sees the
                            // updated hasNextPage and pageNo.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A nonzero retCode shows the server's message and leaves the
                                    // list, page number and cache as they were.
                                    if (result.retCode != 0) {
                                        Toast.makeText(activity, result.retMsg, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    DataPage<AwardInfo> dataPage = result.result;
                                    if (dataPage == null) return;
                                    // Clearing here, not when the refresh starts, keeps the old
                                    // rows on screen until the new first page arrives.
                                    if (reset) awardList.clear();
                                    awardList.addAll(dataPage.getRecord());
                                    // pageNo advances only now. For example, a load of page 3 that
                                    // fails leaves it at 2, so the next load-more asks for 3
                                    // again.
                                    pageNo = pageNumber;
                                    try {
                                        // Caches every page loaded so far, not just this one. The
                                        // next start then restores all of them. There is no cache
                                        // when opening it failed.
                                        if (cache != null) {
                                            cache.put("to_me_list", awardList);
                                        }
                                    } catch (IOException e) {
                                        Log.e(logTag, e.getMessage(), e);
                                    }
                                    hasNextPage = dataPage.hasNextPage();
                                    notifyDataSetChanged();
                                    // The empty view is shown only when no rows remain after the
                                    // update.
                                    if (emptyView != null) {
                                        emptyView.setVisibility(awardList.size() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(logTag, "url:" + url + ", server response http code:" + response.code());
                    }
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(logTag, "data:" + responseData, e);
                } finally {
                    IoUtils.closeQuietly(response);
                }

                if (callback != null) {
                    activity.runOnUiThread(callback);
                }
            }
        }.start();
    }

    public void bindItem(AwardViewHolder holder, int position) {
        // position indexes awardList directly, so it must be below getItemCount.
        final AwardInfo award = awardList.get(position);
        SpanUtils builder = new SpanUtils();
        // The nickname is a clickable span that opens the payer's profile. The LinkMovementMethod
        // set below is what lets the span receive taps.
        builder.append(ParamUtils.safeString(award.getPayNickName())).setClickSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UserProfileActivity.start(activity, award.getPayUserId());
            }
        });
        holder.nickNameView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.nickNameView.setText(builder.create());
        // fee is divided by 100, e.g. 1250 becomes 12.5 before formatMoney.
        double money = 0d + (award.getFee())/100d;
        holder.moneyView.setText(ApiClient.formatMoney(money));
        holder.timeView.setText(formatTime(award.getStartTime()));
    }

    /**
     * Asks for the page after pageNo, which moves on only when that page has loaded. After the
     * load, load-more stays enabled only if the server reported another page.
     */
    public void onLoadMore(final SwipeToLoadLayout layout) {
        Runnable onfinish = new Runnable() {
            @Override
            public void run() {
                layout.setLoadingMore(false);
                layout.setLoadMoreEnabled(hasNextPage);
            }
        };

        if (hasNextPage) {
            loadPage(onfinish, CircleManager.getInstance().getPageSize(), pageNo + 1, false);
        } else {
            activity.runOnUiThread(onfinish);
        }
    }

    /**
     * pageNo and hasNextPage are reset before the request, so load-more starts over. Rows are
     * replaced only when page 1 arrives, and the refresh indicator stops either way.
     */
    public void onRefresh(final SwipeToLoadLayout layout) {
        Runnable onfinish = new Runnable() {
            @Override
            public void run() {
                //刷新完成
                layout.setRefreshing(false);
            }
        };
        pageNo = 1;
        hasNextPage = true;
        loadPage(onfinish, CircleManager.getInstance().getPageSize(), pageNo, true);
    }

    /**
     * The position parameter receives the view type from onCreateViewHolder, and with a single row
     * layout it is not used. The holder is also stored as the view's tag.
     */
    public AwardViewHolder inflateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_to_me, parent, false);
        AwardViewHolder holder = new AwardViewHolder(v);
        v.setTag(holder);
        return holder;
    }

    /**
     * Holds the row's three text views, looked up once when the row is created instead of on every
     * bind.
     */
    static class AwardViewHolder extends RecyclerView.ViewHolder {
        public TextView nickNameView;
        public TextView moneyView;
        public TextView timeView;

        public AwardViewHolder(View root) {
            super(root);
            nickNameView = (TextView) root.findViewById(R.id.tvNickName);
            moneyView = (TextView) root.findViewById(R.id.tvMoney);
            timeView = (TextView) root.findViewById(R.id.tvTime);
        }
    }
}
