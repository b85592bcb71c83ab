/*
 * Shows a paged feed of circle posts in a RecyclerView, and talks to the circle web service to
 * load posts, delete posts and comments, and add comments. The constructor may fill the list from
 * a disk cache, then starts a first-page load. After that, loadMore and refresh drive paging
 * through pageNo and hasMore. Each network call runs on a new Thread, and its result is applied
 * inside a runnable handed to the host's runOnUiThread. Each post row builds its own picture grid
 * adapter and comment list adapter. A row's commentType and replyTo decide whether the send button
 * posts a top-level comment or a reply. After a comment change, the returned comment list is
 * stored both in the comment adapter and in the matching CircleInfo, so a rebound row shows the
 * server's latest list.
 */
package org.norneto.common.circle;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.norneto.cache.CacheFactory;
import org.norneto.cache.DiskCache;
import org.norneto.common.R;
import org.norneto.common.broadcast.BroadcastActions;
import org.norneto.common.broadcast.BroadcastHelper;
import org.norneto.common.circle.activity.CirclePicPreviewActivity;
import org.norneto.common.circle.activity.UserProfileActivity;
import org.norneto.common.circle.json.CircleInfo;
import org.norneto.common.circle.json.CommentInfo;
import org.norneto.common.circle.json.DataPage;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.pay.AwardActivity;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.AppSettings;
import org.norneto.common.util.Logger;
import org.norneto.common.util.ParamUtils;
import org.norneto.common.util.SessionManager;
import org.norneto.common.util.TimeUtils;

/**
 * 圈子数据适配器类
 *
 */
public class CircleAdapter extends RecyclerView.Adapter {

    /**
     * Tag for the log lines written by the adapter and its worker threads.
     */
    private static final String logTag = CircleAdapter.class.getName();

    /**
     * Thumbnail side in pixels, computed once when the class loads: the screen width minus
     * dp2px(78), split over four columns, less dp2px(2). For example, on a 1080-pixel screen where
     * dp2px(78) is 234 and dp2px(2) is 6, this is (1080 - 234) / 4 = 211 (integer division), then
     * 211 - 6 = 205.
     */
    public static final int pictureWidth = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(78.0F)) / 4 - SizeUtils.dp2px(2.0F);
    /**
     * Side used when a post has exactly one picture, for example 410 when pictureWidth is 205.
     */
    public static final int largePictureWidth = pictureWidth * 2;

    /**
     * Posts shown by the adapter. The constructor may replace it with the cached list. loadCircles
     * clears or appends to it, deleteCircle removes from it, and the comment calls scan it to keep
     * each post's comment list current.
     */
    List<CircleInfo> circles = new ArrayList<>();

    /**
     * Stays null if CacheFactory.create throws. For that reason loadCircles checks it for null
     * before writing the cache.
     */
    private DiskCache diskCache;

    /**
     * Supplies the context, the activity, the cache key and cache switch, the list API name, the
     * optional user id, the empty view, keyboard control and UI-thread execution.
     */
    CircleHost host;

    /**
     * Page number of the last page that loaded successfully. loadMore asks for pageNo + 1, and
     * refresh resets it to 1.
     */
    private int pageNo = 1;
    /**
     * Copied from the last successful page's hasNextPage(). It gates loadMore and sets whether the
     * swipe layout allows load-more.
     */
    private boolean hasMore = true;

    /**
     * 为true时仅在用户已登录后才读取缓存和加载数据
     */
    private boolean useCache = false;

    /** A list of the signed-in user's own posts, shown once signed in. */
    public CircleAdapter(SwipeToLoadLayout swipeToLoadLayout, CircleHost host) {
        // Passes useCache as true, so the cached list is read and the first page is requested only
        // while a user is logged in.
        this(host, true);
    }

    public CircleAdapter(CircleHost host, boolean useCache) {
        this.host = host;
        this.useCache = useCache;

        try {
            // The app's version code is passed as the cache version, together with a 1 MiB size
            // and a three-day age. The age is given in milliseconds: 3 days is 259,200,000 ms.
            int cacheVersion = AppUtils.getAppVersionCode();
            diskCache = CacheFactory.create(host.getContext(), cacheVersion, 1024 * 1024, TimeUnit.DAYS.toMillis(3), new Gson());

            Type circleListType = new TypeToken<List<CircleInfo>>() {
            }.getType();

            // The condition reduces to "useCache is false, or the user is logged in". For example,
            // with useCache true and no login, the cache is not read and circles stays empty.
            if (!useCache || (useCache && SessionManager.getInstance().isLoggedIn())) {
                if (host.isCacheEnabled()) {
                    circles = diskCache.get(host.getCacheKey(), circleListType);
                }
            }

            // diskCache.get can hand back null, for example when nothing is stored under the key.
            // The list must never be null, because getItemCount and loadCircles use it directly.
            if (circles == null) {
                circles = new ArrayList<CircleInfo>();
            }

        } catch (IOException e1) {
            // If creating or reading the cache fails, circles keeps the empty list it already had.
            // The network load below still runs.
            e1.printStackTrace();
        }

        // Same login rule as the cache read. The first page is then loaded with refresh true and
        // no callback, so it replaces whatever came from the cache.
        if (!useCache || (useCache && SessionManager.getInstance().isLoggedIn())) {
            loadCircles(null, CircleConfig.getInstance().getPageSize(), pageNo, true);
        }
    }

    @Override
    public int getItemCount() {
        return circles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCircleViewHolder(parent, viewType);
    }

    /**
     * Handles the popup menu shown on a long press of the user's own comment. Delete calls
     * deleteComment with the owning CommentAdapter, and copy puts the comment text on the
     * clipboard under the label "Label".
     */
    class CommentMenuListener implements PopupMenu.OnMenuItemClickListener {

        private CommentAdapter adapter;
        private CommentInfo comment;

        public CommentMenuListener(CommentAdapter adapter, CommentInfo comment) {
            this.adapter = adapter;
            this.comment = comment;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_comment_delete) {
                deleteComment(comment, adapter);
            } else if (menuItem.getItemId() == R.id.menu_comment_copy) {
                ClipboardManager clipboard =
                        (ClipboardManager) host.getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip =
                        ClipData.newPlainText("Label", comment.getTextMsg());
                clipboard.setPrimaryClip(clip);
            }
            return false;
        }
    }

    /**
     * 圈子评论列表适配器
     *
     *
     */
    private class CommentAdapter extends RecyclerView.Adapter {

        /**
         * Starts as the post's own comment list object. setComments swaps in the list returned by
         * the server after a delete or a send.
         */
        private List<CommentInfo> comments;

        /**
         * Holder of the enclosing post row. Taps on a comment toggle that row's comment input and
         * set its reply state.
         */
        private CircleViewHolder holder;

        public CommentAdapter(CircleViewHolder holder, List<CommentInfo> comments) {
            this.holder = holder;
            this.comments = comments;
        }

        @Override
        public int getItemViewType(int position) {
            // Every comment row uses the same layout whatever its type. The type is only used when
            // building the row's text.
            return CommentInfo.TYPE_COMMENT;
        }

        @Override
        public int getItemCount() {
            return comments != null ? comments.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCommentViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindComment((CommentViewHolder)holder, position);
        }

        /**
         * Does not notify. Each caller follows it with notifyDataSetChanged.
         */
        public void setComments(List<CommentInfo> comments) {
            this.comments = comments;
        }

        /**
         * Builds a single styled string with tappable nick names and an optional award link, then
         * wires tap and long-press behaviour for the row.
         */
        public void bindComment(CommentViewHolder holder, int position) {
            final CommentInfo comment = comments.get(position);
            SpanUtils sb = null;

            // A top-level comment reads "nick：text". Any other type reads "nick回复replyNick：text",
            // with both names tappable.
            if(comment.getTypeId() == CommentInfo.TYPE_COMMENT) {
                final int color = host.getContext().getResources().getColor(R.color.color_circle_nick_name);
                ClickableSpan personSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // A non-empty session id counts as logged in here. Without one the tap
                        // only shows a toast.
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            UserProfileActivity.start(host.getHostActivity(), comment.getAuthorUserId());
                        } else {
                            Toast.makeText(host.getContext(), "请登录", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);          // 设置文本颜色
                        // 去掉下划线
                        ds.setUnderlineText(false);
                    }
                };

                // For example, a comment by "Ann" saying "hi" gives "Ann：hi", and only "Ann"
                // carries the click span.
                sb = new SpanUtils().append(ParamUtils.safeString(comment.getAuthorNickName())).setClickSpan(personSpan).append("：").append(ParamUtils.safeString(comment.getTextMsg()));
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            AwardActivity.start(host.getHostActivity(), comment.getCommentId(), comment.getCircleId(),
                                    comment.getAuthorNickName(), comment.getAuthorUserId());
                        } else {
                            Toast.makeText(host.getContext(), "请登录", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);          // 设置文本颜色
                        // 去掉下划线
                        ds.setUnderlineText(false);
                    }
                };

                String awardMsg = "";
                // For example, an award count of 3 gives "(3)", so the link reads "赞赏(3)". A count
                // of 0 or less gives a plain "赞赏".
                if(comment.getAwardCount() > 0) {
                    awardMsg = "(" + String.valueOf(comment.getAwardCount())+")";
                }

                // 打赏
                if (CircleConfig.getInstance().awardEnabled){
                    // The click span attaches to the last append, so only "赞赏…" opens
                    // AwardActivity, not the leading space.
                    sb.append(" ").append("赞赏" + awardMsg).setClickSpan(clickableSpan);
                }
            } else {
                final int color = host.getContext().getResources().getColor(R.color.color_circle_nick_name);
                ClickableSpan personSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Unlike the top-level branch, a tap here while logged out does nothing.
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            UserProfileActivity.start(host.getHostActivity(), comment.getAuthorUserId());
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);          // 设置文本颜色
                        // 去掉下划线
                        ds.setUnderlineText(false);
                    }
                };

                // For example, "Ann" replying to "Bob" with "ok" gives "Ann回复Bob：ok". Each name
                // opens its own user's profile.
                sb = new SpanUtils().append(ParamUtils.safeString(comment.getAuthorNickName())).
                        setClickSpan(personSpan).
                        append("回复");

                ClickableSpan replyPersonSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            UserProfileActivity.start(host.getHostActivity(), comment.getReplyUserId());
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);          // 设置文本颜色
                        // 去掉下划线
                        ds.setUnderlineText(false);
                    }
                };

                sb.append(ParamUtils.safeString(comment.getReplyNickName())).
                        setClickSpan(replyPersonSpan).
                        append("：").
                        append(ParamUtils.safeString(comment.getTextMsg()));

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (SessionManager.getInstance().getSessionId().length() > 0) {
                            // The award goes to the author of the reply, not to the user being
                            // replied to.
                            AwardActivity.start(host.getHostActivity(), comment.getCommentId(), comment.getCircleId(),
                                    comment.getAuthorNickName(), comment.getAuthorUserId());
                        } else {
                            Toast.makeText(host.getContext(), "请登录", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);          // 设置文本颜色
                        // 去掉下划线
                        ds.setUnderlineText(false);
                    }
                };

                String awardMsg = "";
                if(comment.getAwardCount() > 0) {
                    awardMsg = "(" + String.valueOf(comment.getAwardCount())+")";
                }

                // 打赏
                if (CircleConfig.getInstance().awardEnabled){
                    sb.append(" ").append("赞赏" + awardMsg).setClickSpan(clickableSpan);
                }
            }

            // create() builds the final span text from the appended pieces.
            holder.message.setText(sb.create());

            // Inside this listener, holder is the comment row parameter.
            // CommentAdapter.this.holder is the enclosing post row whose input area is toggled.
            holder.message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap on any comment closes the input and resets the row to a plain
                    // comment. A tap while it is closed opens it as a reply to this comment.
                    if (CommentAdapter.this.holder.commentLayout.getVisibility() == View.VISIBLE) {
                        CommentAdapter.this.holder.commentLayout.setVisibility(View.GONE);
                        // 输入法控制
                        host.hideKeyboard();
                        CommentAdapter.this.holder.replyTo = null;
                        CommentAdapter.this.holder.commentType = CommentInfo.TYPE_COMMENT;
                    } else {
                        // 显示回复提示信息
                        CommentAdapter.this.holder.commentInput.setHint("回复" + comment.getAuthorNickName());
                        // The post row's send button reads replyTo and commentType, so sendComment
                        // will post a reply aimed at this comment's author.
                        CommentAdapter.this.holder.replyTo = comment;
                        CommentAdapter.this.holder.commentType = CommentInfo.TYPE_REPLY;

                        // 输入法控制
                        CommentAdapter.this.holder.commentInput.requestFocus();
                        host.showKeyboard();

                        CommentAdapter.this.holder.commentLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Built for every row but used only by the owner's long-press menu.
            final CommentMenuListener menuListener = new CommentMenuListener(this, comment);

            // 添加长按点击弹出"删除"菜单
            if(SessionManager.getInstance().isCurrentUser(comment.getAuthorUserId(), comment.getAuthorAppName(),
                    comment.getAuthorUserType())) {
                // Only the current user's own comments get the delete/copy popup. Other comments
                // become selectable text instead.
                holder.message.setTextIsSelectable(false);
                holder.message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(host.getContext(), view);
                        popupMenu.setOnMenuItemClickListener(menuListener);
                        popupMenu.inflate(R.menu.menu_comment);
                        popupMenu.show();
                        return true;
                    }
                });
            } else {
                holder.message.setTextIsSelectable(true);
                // Clears a listener left from an earlier binding, so a recycled row never shows
                // another author's delete menu.
                holder.message.setOnLongClickListener(null);
            }
            // Without LinkMovementMethod the ClickableSpans above never receive taps. It is set
            // after setTextIsSelectable, which puts its own movement method in place.
            holder.message.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * The holder is also stored as the view's tag.
         */
        public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            View commentView = layoutInflater.inflate(R.layout.item_a_circle_comment, parent, false);

            CommentViewHolder holder = new CommentViewHolder(commentView);
            commentView.setTag(holder);

            return holder;
        }
    }

    /**
     * 圈子图片显示列表适配器
     *
     */
    private class PictureAdapter extends RecyclerView.Adapter {

        /**
         * Full URL list of one post. It is handed whole to the preview screen, so it stays an
         * ArrayList.
         */
        private ArrayList<String> urls;

        public PictureAdapter(ArrayList<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getItemCount() {
            return urls != null ? urls.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPictureViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPicture((PictureViewHolder)holder, position);
        }

        public void bindPicture(final PictureViewHolder holder, final int position) {
            String url = urls.get(position);
            // Grid size for several pictures, double size for a single one. For example, one URL
            // gives a 410-pixel square when pictureWidth is 205.
            int size = pictureWidth;
            if(urls.size() == 1) {
                size = largePictureWidth;
            }
            // Picasso scales and center-crops each image to a square of that side.
            Picasso.with(host.getContext()).load(url).resize(size, size).centerCrop().into(holder.picture);

            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped image is the shared element named "photos" in the scene
                    // transition into the preview.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(host.getHostActivity(), holder.picture, "photos");
                    Intent intent = new Intent(host.getContext(), CirclePicPreviewActivity.class);
                    // The preview gets the tapped index and every URL, so it can open on that
                    // picture and move through the rest.
                    intent.putExtra("position", position);
                    intent.putStringArrayListExtra("urls", urls);
                    host.startActivity(intent, options.toBundle());
                }
            });
        }

        public PictureViewHolder createPictureViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            View pictureView = layoutInflater.inflate(R.layout.item_a_circle_picture, parent, false);

            PictureViewHolder holder = new PictureViewHolder(pictureView);
            // The URL list is fixed for the life of this adapter, so the cell size can be set once
            // when the holder is created.
            holder.setPictureSize(urls.size() == 1 ? largePictureWidth : pictureWidth);
            pictureView.setTag(holder);

            return holder;
        }
    }

    /**
     * Posts the circle id with the app name and session id on a new thread. On retCode 0 the UI
     * runnable removes that post from list and redraws. Any other retCode shows the server's
     * message in a toast.
     */
    public void deleteCircle(final long circleId, final List<CircleInfo> list, final int position) {
        new Thread() {
            @Override
            public void run() {
                String data = null;

                OkHttpClient client = ApiClient.getHttpClient();

                FormBody form = new FormBody.Builder().
                        add("app_name", ParamUtils.safeString(CircleConfig.getInstance().getAppName())).
                        add("session_id", ParamUtils.safeString(SessionManager.getInstance().getSessionId())).
                        add("circle_id", String.valueOf(circleId)).
                        build();

                String url = "https://circle.example/service/circle_delete";
                Logger.logInfo(logTag, "url:" + url);

                Request request = new Request.Builder().url(url).post(form).build();

                Type type = new TypeToken<JsonResult<String>>() {
                }.getType();

                Response httpResponse = null;

                try {
                    httpResponse = client.newCall(request).execute();
                    // A non-2xx response is logged and the thread ends. The finally block still
                    // closes the response.
                    if (!httpResponse.isSuccessful()) {
                        Log.e(logTag, "url:" + url + ", server response http code:" + httpResponse.code());
                            return;
                    } else {
                        data = httpResponse.body().string();
                    }

                    if (data == null) {
                        return;
                    }

                    // Parsed as JsonResult<String>. Only retCode and retMsg are read.
                    final JsonResult result = new Gson().fromJson(data, type);

                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result.retCode != 0) {
                                Toast.makeText(host.getContext(), result.retMsg, Toast.LENGTH_SHORT).show();
                            } else {
                                // This removes the deleted circle by its id, from the same list
                                // object the adapter displays; earlier deletes may have moved it.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getCircleId() == circleId) {
                                        list.remove(i);
                                        break;
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        }
                    });
                } catch (IOException e) {
                    // Network failures are logged with their message. Any other exception, such as
                    // a parse failure, is logged together with the raw body.
                    Log.e(logTag, e.getMessage(), e);
                } catch (Exception e){
                    Log.e(logTag, "data:" + data, e);
                }
                finally {
                    IoUtils.closeQuietly(httpResponse);
                }
            }
        }.start();
    }

    /**
     * Posts the circle and comment ids. On success the server's returned comment list replaces the
     * adapter's list and the stored list of the matching post.
     */
    public void deleteComment(final CommentInfo comment, final CommentAdapter adapter){
        new Thread() {
            @Override
            public void run() {
                String data = null;

                OkHttpClient client = ApiClient.getHttpClient();

                FormBody form = new FormBody.Builder().
                        add("app_name", ParamUtils.safeString(CircleConfig.getInstance().getAppName())).
                        add("session_id", ParamUtils.safeString(SessionManager.getInstance().getSessionId())).
                        add("circle_id", String.valueOf(comment.getCircleId())).
                        add("comment_id", String.valueOf(comment.getCommentId())).
                        build();

                String url = "https://circle.example/service/comment_delete";

                Request request = new Request.Builder().url(url).post(form).build();

                Type type = new TypeToken<JsonResult<List<CommentInfo>>>() {
                }.getType();

                Response httpResponse = null;

                try {
                    httpResponse = client.newCall(request).execute();
                    if (!httpResponse.isSuccessful()) {
                        Log.e(logTag, "url:" + url + ", server response http code:" + httpResponse.code());
                            return;
                    } else {
                        data = httpResponse.body().string();
                    }

                    if (data == null) {
                        return;
                    }

                    // The result is the post's comment list after the delete.
                    final JsonResult<List<CommentInfo>> jsonResult = new Gson().fromJson(data, type);

                    host.getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             // A non-zero retCode leaves every list untouched and shows the server
                             // message.
                             if(jsonResult.retCode != 0) {
                                 Toast.makeText(host.getContext(), jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                             } else {
                                 List<CommentInfo> comments = jsonResult.result;
                                 adapter.setComments(comments);
                                 adapter.notifyDataSetChanged();
                                 // The circle keeps the new list too, so a rebound row shows it.
                                 for (CircleInfo circle : circles) {
                                     if (circle.getCircleId() == comment.getCircleId()) {
                                         circle.setCommentList(comments);
                                     }
                                 }
                             }
                        }
                    });
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage(), e);
                } catch (Exception e){
                    Log.e(logTag, "data:" + data, e);
                }
                finally {
                    IoUtils.closeQuietly(httpResponse);
                }
            }
        }.start();
    }

    /**
     * 发送评论
     */
    public void sendComment(final long circleId, final int typeId, final CommentInfo replyTo,
                final EditText commentInput, final LinearLayout commentLayout,
                final CommentAdapter adapter, final Button v) {
        // Adds a comment or a reply to a circle on a new thread. The send button was disabled by
        // the caller, and is made clickable again whatever the outcome.
        new Thread() {
            @Override
            public void run() {
                String data = null;

                OkHttpClient client = ApiClient.getHttpClient();

                // type_id carries the holder's commentType, and text_msg is the input text as read
                // when the thread runs.
                FormBody.Builder builder = new FormBody.Builder().
                        add("app_name", ParamUtils.safeString(CircleConfig.getInstance().getAppName())).
                        add("session_id", ParamUtils.safeString(SessionManager.getInstance().getSessionId())).
                        add("circle_id", String.valueOf(circleId)).
                        add("type_id", String.valueOf(typeId)).
                        add("text_msg", ParamUtils.safeString(commentInput.getText().toString()));

                // Reply target fields are sent only when a comment was picked to reply to. A
                // top-level comment sends none.
                if(replyTo != null) {
                    builder.add("reply_user_id", ParamUtils.safeString(replyTo.getAuthorUserId()));
                    builder.add("reply_app_name", ParamUtils.safeString(replyTo.getAuthorAppName()));
                    builder.add("reply_user_type", String.valueOf(replyTo.getAuthorUserType()));
                }

                FormBody form = builder.build();

                String url = "https://circle.example/service/comment_add";
                Request request = new Request.Builder().url(url).post(form).build();

                Type type = new TypeToken<JsonResult<List<CommentInfo>>>() {
                }.getType();

                Response httpResponse = null;

                try {
                    httpResponse = client.newCall(request).execute();
                    // There is no early return here. data stays null and the check below ends the
                    // thread, while finally still closes the response and re-enables the button.
                    if (!httpResponse.isSuccessful()) {
                        Log.e(logTag, "url:" + url + ", server response http code:" + httpResponse.code());
                    } else {
                        data = httpResponse.body().string();
                    }

                    if (data == null) {
                        return;
                    }

                    // The result is the post's full comment list after the add.
                    final JsonResult<List<CommentInfo>> jsonResult = new Gson().fromJson(data, type);

                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                            if(jsonResult.retCode != 0) {
                                Toast.makeText(host.getContext(), jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                            } else {
                                adapter.setComments(jsonResult.result);
                                adapter.notifyDataSetChanged();
                                for (CircleInfo circle : circles) {
                                    if (circle.getCircleId() == circleId) {
                                        circle.setCommentList(jsonResult.result);
                                    }
                                }
                                // The input is cleared and the input area closed only on success,
                                // so the text stays for a retry after an error.
                                commentInput.getText().clear();
                                commentLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage(), e);
                } catch (Exception e){
                    Log.e(logTag, "data:" + data, e);
                }
                finally {
                    IoUtils.closeQuietly(httpResponse);
                    // Runs on every path, including the early return and exceptions, so the button
                    // never stays disabled.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Requests one page of posts for the host's list API on a new thread. A successful page either
     * replaces (refresh) or extends the list, then updates pageNo, hasMore, the cache, a
     * broadcast, the saved timestamp and the empty view.
     */
    public void loadCircles(final Runnable callback, final int pageSize, final int pageNumber,
                            final boolean refresh) {
        new Thread() {
            @Override
            public void run() {
                String data = null;

                OkHttpClient client = ApiClient.getHttpClient();

                FormBody.Builder builder = new FormBody.Builder().
                        add("app_name", ParamUtils.safeString(CircleConfig.getInstance().getAppName())).
                        add("session_id", ParamUtils.safeString(SessionManager.getInstance().getSessionId())).
                        add("page_size", String.valueOf(pageSize)).
                        add("page_no", String.valueOf(pageNumber));

                // user_id is sent only for hosts that list one user's posts.
                if (host.hasUserId()) {
                    builder.add("user_id", ParamUtils.safeString(host.getListUserId()));
                }

                FormBody form = builder.build();

                // The endpoint name comes from the host, so the same adapter can serve different
                // feeds.
                String url = "https://circle.example/service/" + host.getListApi();
                Logger.logInfo(logTag, "url:" + url);

                Request request = new Request.Builder().url(url).post(form).build();

                Type type = new TypeToken<JsonResult<DataPage<CircleInfo>>>() {
                }.getType();

                Response httpResponse = null;

                try {
                    httpResponse = client.newCall(request).execute();
                    if (!httpResponse.isSuccessful()) {
                        Log.e(logTag, "url:" + url + ", server response http code:" + httpResponse.code());
                    } else {
                        data = httpResponse.body().string();
                    }

                    // data is null after a non-2xx response. Then nothing is applied, but the
                    // callback below still runs.
                    if (data != null) {
                        final JsonResult<DataPage<CircleInfo>> jsonResult = new Gson().fromJson(data, type);

                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (jsonResult.retCode != 0) {
                                    Toast.makeText(host.getContext(), jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    DataPage<CircleInfo> dataPage = jsonResult.result;

                                    if (dataPage != null) {
                                        // The list is cleared only once a good page has arrived,
                                        // so a failed refresh keeps the rows already shown.
                                        if (refresh) {
                                            circles.clear();
                                        }
                                        circles.addAll(dataPage.getRecord());
                                        // pageNo moves to the requested number only here. For
                                        // example, loadMore from page 2 requests 3, and pageNo
                                        // becomes 3 only on success.
                                        pageNo = pageNumber;

                                        // 缓存数据
                                        try {
                                            // The whole accumulated list is cached, not just this
                                            // page. After a load of page 3, all rows from pages 1
                                            // to 3 are stored.
                                            if(host.isCacheEnabled() && diskCache != null) {
                                                diskCache.put(host.getCacheKey(), circles);
                                            }
                                        } catch (IOException e) {
                                            Log.e(logTag, e.getMessage(), e);
                                        }

                                        BroadcastHelper.sendBroadcast(host.getContext(), BroadcastActions.ACTION_CIRCLE_LOADED);

                                        // 记录数据的加载时间戳
                                        AppSettings.getInstance().setTimestamp(System.currentTimeMillis());

                                        // A later loadMore reads this to decide whether to ask for
                                        // another page.
                                        hasMore = dataPage.hasNextPage();

                                        notifyDataSetChanged();

                                        // The empty view, if the host has one, is shown only when
                                        // the list ended up with no posts.
                                        if (host.getEmptyView() != null) {
                                            if (circles.size() == 0) {
                                                host.getEmptyView().setVisibility(View.VISIBLE);
                                            } else {
                                                host.getEmptyView().setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(logTag, "data:" + data, e);
                }
                finally {
                    IoUtils.closeQuietly(httpResponse);
                }

                // Runs after success, failure or exception alike, so a spinning swipe layout is
                // always stopped. It is handed to the host after the result runnable.
                if (callback != null) {
                    host.runOnUiThread(callback);
                }
            }
        }.start();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCircle((CircleViewHolder)holder, position);
    }

    /**
     * Fills one post row. Every listener is replaced on each bind, because the holder may be
     * recycled from another post.
     */
    public void bindCircle(final CircleViewHolder holder, final int position) {
        // The delete click captures this list object, and deleteCircle removes the post from it by
        // id.
        final List<CircleInfo> list = this.circles;
        final CircleInfo circle = list.get(position);
        if (circle.getAuthorLogoPath() != null) {
            // Avatar paths are relative and get the picture host prefixed. The request is resized
            // to a 42 dp square.
            Picasso.with(host.getContext()).load("http://pic.circle.example" + circle.getAuthorLogoPath())
                    .placeholder(R.drawable.default_nor_avatar).error(R.drawable.default_nor_avatar)
                    .resize(SizeUtils.dp2px(42.0F), SizeUtils.dp2px(42.0F)).centerCrop().into(holder.logo);
        } else {
            // Cancelling any pending load stops an earlier row's avatar from landing in this
            // recycled view.
            Picasso.with(host.getContext()).cancelRequest(holder.logo);
            holder.logo.setImageResource(R.drawable.default_nor_avatar);
        }
        holder.logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The author's profile opens only when a session id exists.
                if (SessionManager.getInstance().getSessionId().length() > 0) {
                    UserProfileActivity.start(host.getHostActivity(), circle.getUserId());
                }
            }
        });
        holder.nickName.setText(circle.getNickName());

        int color = host.getContext().getResources().getColor(R.color.color_circle_nick_name);
        // The post id is prefixed in the nick name colour at 14 dp. For example, post 57 saying
        // "Hello" shows "57.Hello".
        SpanUtils sb = new SpanUtils().append(String.valueOf(circle.getCircleId()) + ".").setFontSize(14, true).setForegroundColor(color)
                .append(ParamUtils.safeString(circle.getTextMsg()));
        holder.msg.setText(sb.create());

        // 打赏
        if (CircleConfig.getInstance().awardEnabled && circle.isAward()) {
            // Shown only when awards are enabled globally and the post is marked as having an
            // award.
            holder.award.setVisibility(View.VISIBLE);
            holder.award.setText("有赞赏¥");
            holder.award.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击在简短提示与完整说明之间切换
                    if (holder.award.getText().length() <= 6) {
                        // The short text has 4 characters and so passes the at-most-6 test. The
                        // long text has 15 characters, so the next tap switches back.
                        holder.award.setText("提问者会对回答进行适当的赞赏¥");
                    } else {
                        holder.award.setText("有赞赏¥");
                    }
                }
            });
        } else {
            // Text and hint are both reset, so a recycled row keeps no award text.
            holder.award.setText("");
            holder.award.setHint("");
            holder.award.setVisibility(View.GONE);
        }

        // The location line appears only for a non-empty address.
        if (circle.getAddress() != null && circle.getAddress().length() > 0) {
            holder.position.setText(circle.getAddress());
            holder.position.setVisibility(View.VISIBLE);
        } else {
            holder.position.setVisibility(View.GONE);
        }

        // A new picture adapter and a four-column grid manager are created on each bind.
        ArrayList<String> urls = ApiClient.getPictureUrls(circle, circle.getPictures());
        PictureAdapter pictureAdapter = new PictureAdapter(urls);
        holder.pictures.setAdapter(pictureAdapter);
        CustomGridLayoutManager gridLayoutManager = new CustomGridLayoutManager(host.getContext(), 4);
        holder.pictures.setLayoutManager(gridLayoutManager);

        holder.postTime.setText(TimeUtils.formatTime(circle.getAddTime()));

        // Only the post's author gets the "删除" text and a working delete handler.
        if (SessionManager.getInstance().isCurrentUser(circle.getUserId(), circle.getAppName(), circle.getUserType())) {
            holder.deleteButton.setText("删除");
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCircle(circle.getCircleId(), list, position);
                }
            });
        } else {
            // An empty no-op listener replaces any delete handler left by an earlier binding.
            holder.deleteButton.setText("");
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // The comment adapter starts from the post's stored list. The comment calls later refresh
        // both this adapter and that list.
        final CommentAdapter commentAdapter = new CommentAdapter(holder, circle.getCommentList());
        holder.comments.setAdapter(commentAdapter);
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(host.getContext());
        holder.comments.setLayoutManager(linearLayoutManager);

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the comment icon while the input is open just closes it and hides the
                // keyboard.
                if (holder.commentLayout.getVisibility() == View.VISIBLE) {
                    holder.commentLayout.setVisibility(View.GONE);
                    // 输入法控制
                    host.hideKeyboard();
                    return;
                }
                holder.commentLayout.setVisibility(View.VISIBLE);
                // 输入法控制
                holder.commentInput.requestFocus();
                host.showKeyboard();
                // Opening from the icon always starts a top-level comment, clearing any reply
                // target left by a tap on a comment.
                holder.replyTo = null;
                holder.commentType = CommentInfo.TYPE_COMMENT;
            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block double sends. sendComment turns it back on when its
                // thread finishes.
                holder.sendButton.setClickable(false);
                sendComment(circle.getCircleId(), holder.commentType, holder.replyTo, holder.commentInput,
                        holder.commentLayout, commentAdapter, holder.sendButton);
                host.hideKeyboard();
            }
        });
    }

    /**
     * Loads the page after pageNo when more exist. Either way the callback ends the loading state
     * and sets load-more from hasMore.
     */
    public void loadMore(final SwipeToLoadLayout swipeToLoadLayout) {
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                swipeToLoadLayout.setLoadingMore(false);
                swipeToLoadLayout.setLoadMoreEnabled(hasMore);
            }
        };

        // A page is loaded only while the last response reported a next one. Without one, the
        // callback just ends the loading and turns load-more off. pageNo moves on only when the
        // next page has loaded, so a failed page is asked for again.
        if(hasMore) {
            loadCircles(callback, CircleConfig.getInstance().getPageSize(), pageNo + 1, false);
        } else {
            callback.run();
        }
    }

    /**
     * Reloads from page 1. When useCache is set and no user is logged in, it only empties the list
     * and stops refreshing.
     */
    public void refresh(final SwipeToLoadLayout swipeToLoadLayout) {
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                swipeToLoadLayout.setRefreshing(false);
                swipeToLoadLayout.setLoadMoreEnabled(hasMore);
            }
        };
        // reset parameter
        pageNo = 1;
        // Starting again at page 1 with hasMore true, so loadMore works again after a refresh.
        hasMore = true;
        // 清空数据
        if (useCache && (!useCache || !SessionManager.getInstance().isLoggedIn())) {
            // The condition reduces to "useCache is true and the user is not logged in". In that
            // case no request is made and the callback is not used.
            swipeToLoadLayout.setRefreshing(false);
            circles.clear();
            Logger.logInfo(logTag, "clean data");
            notifyDataSetChanged();
            return;
        }

        // refresh true, so the current rows are replaced only when page 1 arrives.
        loadCircles(callback, CircleConfig.getInstance().getPageSize(), pageNo, true);
    }

    public CircleViewHolder createCircleViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View circleView = layoutInflater.inflate(R.layout.item_a_circle, parent, false);

        CircleViewHolder holder = new CircleViewHolder(circleView);
        // The holder is stored as the view's tag.
        circleView.setTag(holder);

        return holder;
    }

    /**
     * Holds one picture cell. Its square size is fixed when the holder is created.
     */
    static class PictureViewHolder extends RecyclerView.ViewHolder {

        public ImageView picture;

        public void setPictureSize(int size) {
            // The cell's layout params are changed in place, and requestLayout makes the new size
            // take effect.
            picture.getLayoutParams().width = size;
            picture.getLayoutParams().height = size;
            picture.requestLayout();
        }

        public PictureViewHolder(View itemView) {
            super(itemView);

            this.picture = (ImageView) itemView.findViewById(R.id.ivPicture);
        }
    }

    /**
     * Holds one comment row. bindComment writes only to message.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {

        public TextView nickName;
        public TextView message;

        public CommentViewHolder(View itemView) {
            super(itemView);

            this.nickName = (TextView) itemView.findViewById(R.id.tvAuthorNickName);
            this.message = (TextView) itemView.findViewById(R.id.tvTextMsg);
        }
    }

    /**
     * Holds one post row's views, plus the reply state shared by the comment icon, comment taps
     * and the send button.
     */
    static class CircleViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public TextView nickName;
        public TextView position;
        public TextView msg;
        public TextView award;
        public RecyclerView pictures;
        public RecyclerView comments;

        public TextView postTime;
        public TextView deleteButton;

        public ImageView commentButton;
        public LinearLayout commentLayout;
        public EditText commentInput;
        public Button sendButton;

        /**
         * 回复的类型,默认为评论类型
         */
        public int commentType = CommentInfo.TYPE_COMMENT;

        /**
         * 被回复的对象，如果为null则为 评论，否则为回复某个用户的评论或回复
         */
        public CommentInfo replyTo;

        /**
         * Looks up every child view once, so binding does not search the view tree again.
         */
        public CircleViewHolder(View itemView) {
            super(itemView);

            logo = (ImageView) itemView.findViewById(R.id.ivLogo);
            nickName = (TextView) itemView.findViewById(R.id.tvNickName);
            msg = (TextView) itemView.findViewById(R.id.tvMsg);
            award = (TextView) itemView.findViewById(R.id.tvAward);
            position = (TextView) itemView.findViewById(R.id.tvPositionName);
            pictures = (RecyclerView) itemView.findViewById(R.id.recyclerPictures);
            postTime = (TextView) itemView.findViewById(R.id.tvPostTime);
            deleteButton = (TextView) itemView.findViewById(R.id.tvDelete);
            commentButton = (ImageView) itemView.findViewById(R.id.ivComment);
            commentLayout = (LinearLayout) itemView.findViewById(R.id.llComment);
            commentInput = (EditText) itemView.findViewById(R.id.etComment);
            sendButton = (Button)itemView.findViewById(R.id.btnComment);

            comments = (RecyclerView) itemView.findViewById(R.id.recyclerComments);
        }
    }
}
