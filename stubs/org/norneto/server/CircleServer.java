/*
 * Replacement for the app's servers: a stand-in written for this project, not the real service.
 * It answers the circle's requests on /service/<name> and the update check on /app_check, keeps
 * all its state in memory and forgets it when stopped. ApiClient sends requests here when the
 * system property "api.server" names its url.
 */
package org.norneto.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.norneto.common.circle.json.CircleInfo;
import org.norneto.common.circle.json.CommentInfo;
import org.norneto.common.circle.json.WechatUserInfo;

public class CircleServer {

    /** retCode of a refused request, and of one whose session_id names no session. */
    public static final int ERROR = 1;
    public static final int NOT_LOGGED_IN = 2;
    /** userType of users who registered with an email address, and of WeChat sign-ins. */
    public static final int USER_EMAIL = 1;
    public static final int USER_WECHAT = 2;

    private static final String APP_NAME = "zhuanti";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static class User {
        String id, email, password, nickName, appName, openId, country, province, city, logoPath;
        int userType, sex;
        long logoVersion;
    }

    private static class Post {
        long circleId, addTime;
        String userId, text, address, point;
        boolean award;
        final List<String> pictures = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    private static class Comment {
        long commentId, circleId;
        int typeId, awardCount;
        String userId, replyUserId, text;
    }

    /** One request's fields (query, form body or multipart text parts) and its file parts. */
    private static class Form {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        long number(String name, long otherwise) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** A refused request, answered with retCode code and the message. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final Map<String, String> checkcodes = new HashMap<>();
    private final Map<String, Long> unpaidOrders = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Form> lastRequests = new HashMap<>();
    private long nextId = 1;
    private int failStatus;
    private int latestVersionCode;
    private String latestVersionName = "";
    private String latestNotes = "";

    private CircleServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "circle-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static CircleServer start() {
        try {
            return new CircleServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        CircleServer server = new CircleServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- setting up and reading back state, for tests ----

    /** Adds an email user of app "zhuanti" and returns the user id. */
    public synchronized String addUser(String email, String password, String nickName) {
        return newUser(email, password, nickName, APP_NAME, USER_EMAIL).id;
    }

    /** Sets the profile fields a user edits (sex 1 male, 2 female). */
    public synchronized void setProfile(String userId, int sex, String country, String province, String city) {
        User user = user(userId);
        user.sex = sex;
        user.country = country;
        user.province = province;
        user.city = city;
    }

    /** Opens a session for the user, as a login would, and returns the session id. */
    public synchronized String openSession(String userId) {
        return openSession(user(userId));
    }

    /** Adds a post by the user, timed now, with these picture paths; returns its circle id. */
    public synchronized long addPost(String userId, String text, String... pictures) {
        Post post = newPost(user(userId).id, text);
        post.pictures.addAll(Arrays.asList(pictures));
        return post.circleId;
    }

    /** Keeps a file at the path, as an upload does, for a post's picture or a logo. */
    public synchronized void addFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** Adds a comment, or a reply to replyUserId when that is not null; returns the comment id. */
    public synchronized long addComment(long circleId, String userId, String replyUserId, String text) {
        if (!posts.containsKey(circleId)) {
            throw new IllegalArgumentException("no post " + circleId);
        }
        String replyTo = replyUserId == null ? null : user(replyUserId).id;
        return newComment(posts.get(circleId), user(userId).id, replyTo, text).commentId;
    }

    /** The check code genCheckcode "mailed" to the address, or null. */
    public synchronized String checkcodeFor(String email) {
        return checkcodes.get(email);
    }

    /** The version app_check offers; it answers "Yes" to requests with a lower version code. */
    public synchronized void setLatestVersion(int versionCode, String versionName, String notes) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestNotes = notes;
    }

    /** Makes the next request, whatever its path, answer this HTTP status. */
    public synchronized void failNext(int httpStatus) {
        failStatus = httpStatus;
    }

    /** Fields of the last request to the path ("/app_check", "/service/login" or "login"), or null. */
    public synchronized Map<String, String> lastForm(String path) {
        Form form = lastRequests.get(servicePath(path));
        return form == null ? null : new LinkedHashMap<>(form.fields);
    }

    /** How many file parts the last request to the path carried. */
    public synchronized int lastFileCount(String path) {
        Form form = lastRequests.get(servicePath(path));
        return form == null ? 0 : form.files.size();
    }

    /** Every post, newest first, as circle_list sends them. */
    public synchronized List<CircleInfo> posts() {
        List<Object> list = new ArrayList<>();
        for (Post post : newestFirst()) {
            list.add(circleJson(post));
        }
        return GSON.fromJson(GSON.toJson(list), new TypeToken<List<CircleInfo>>() {}.getType());
    }

    /** The user's profile as wechat_profile sends it, or null for an unknown user. */
    public synchronized WechatUserInfo profile(String userId) {
        User user = users.get(userId);
        return user == null ? null : GSON.fromJson(GSON.toJson(profileJson(user)), WechatUserInfo.class);
    }

    /** How many orders pay_unified_order made; none is ever paid. */
    public synchronized int unpaidOrderCount() {
        return unpaidOrders.size();
    }

    // ---- requests ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Form form = parse(exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
            lastRequests.put(path, form);
            if (failStatus != 0) {
                int status = failStatus;
                failStatus = 0;
                sendJson(exchange, status, result(ERROR, "服务器错误", null));
                return;
            }
            // Uploaded pictures and logos, also under /service as the profile screen asks for them.
            String file = path.startsWith("/service/") ? path.substring("/service".length()) : path;
            if (files.containsKey(file)) {
                send(exchange, 200, "image/jpeg", files.get(file));
                return;
            }
            Object answer = null;
            if (path.equals("/app_check")) {
                answer = json("update", latestVersionCode > form.number("version_code", 0) ? "Yes" : "No",
                        "new_version", latestVersionName, "version_code", latestVersionCode,
                        "update_log", latestNotes);
            } else if (path.startsWith("/service/")) {
                answer = service(path.substring("/service/".length()), form);
            }
            sendJson(exchange, answer == null ? 404 : 200, answer == null ? result(ERROR, "接口不存在", null) : answer);
        } catch (RuntimeException e) {
            sendJson(exchange, 500, result(ERROR, "服务器错误：" + e, null));
        } finally {
            exchange.close();
        }
    }

    private Object service(String name, Form form) {
        try {
            switch (name) {
                case "login": return login(form);
                case "genCheckcode": return genCheckcode(form);
                case "register": return register(form);
                case "wechat_login": return wechatLogin(form);
                case "circle_list": return circleList(form, form.get("user_id").trim());
                case "my_circle_list": return circleList(form, signedIn(form).id);
                case "comment_add": return commentAdd(form);
                case "comment_delete": return commentDelete(form);
                case "circle_delete": return circleDelete(form);
                case "wechat_profile": return ok("获取成功", profileJson(knownUser(form.get("user_id"))));
                case "my_wechat_profile": return ok("获取成功", profileJson(signedIn(form)));
                case "my_wechat_profile_update": return profileUpdate(form);
                case "post_circle": return postCircle(form);
                case "pay_unified_order": return payUnifiedOrder(form);
                case "circle_has_new": return circleHasNew(form);
                default: return null;
            }
        } catch (Failure failure) {
            return result(failure.code, failure.getMessage(), null);
        }
    }

    private Object login(Form form) throws Failure {
        User user = userByEmail(form.get("user_id").trim());
        check(user != null && user.password.equals(form.get("password")), "用户名或密码错误");
        return ok("登录成功", sessionJson(openSession(user)));
    }

    private Object genCheckcode(Form form) throws Failure {
        String email = form.get("email_address").trim();
        check(email.contains("@"), "邮箱地址不正确");
        check(userByEmail(email) == null, "该邮箱已注册");
        checkcodes.put(email, String.format("%06d", random.nextInt(1000000)));
        return ok("验证码已发送到邮箱", null);
    }

    private Object register(Form form) throws Failure {
        String email = form.get("email_address").trim();
        String code = checkcodes.get(email);
        String password = form.get("password");
        check(code != null && code.equals(form.get("checkcode").trim()), "验证码错误");
        check(userByEmail(email) == null, "该邮箱已注册");
        check(!password.isEmpty(), "密码不能为空");
        check(password.equals(form.get("password2")), "两次输入的密码不一致");
        checkcodes.remove(email);
        String nickName = form.get("nick_name").trim();
        User user = newUser(email, password, nickName.isEmpty() ? email : nickName, appName(form), USER_EMAIL);
        return ok("注册成功", sessionJson(openSession(user)));
    }

    /** The code stands for one WeChat user: the first sign-in with it makes the user. */
    private Object wechatLogin(Form form) throws Failure {
        String code = form.get("code").trim();
        check(!code.isEmpty(), "登录失败：缺少授权码");
        User user = null;
        for (User each : users.values()) {
            user = ("wx-" + code).equals(each.openId) ? each : user;
        }
        if (user == null) {
            user = newUser(null, null, "微信用户" + code, appName(form), USER_WECHAT);
            user.openId = "wx-" + code;
        }
        return ok("登录成功", sessionJson(openSession(user)));
    }

    /** One page (page_no from 1) of the posts, newest first, of the user or of everyone for "". */
    private Object circleList(Form form, String userId) {
        long size = form.number("page_size", 10);
        size = size < 1 ? 10 : size;
        long page = Math.max(1, form.number("page_no", 1));
        List<Post> chosen = new ArrayList<>();
        for (Post post : newestFirst()) {
            if (userId.isEmpty() || post.userId.equals(userId)) {
                chosen.add(post);
            }
        }
        int from = (int) Math.min((page - 1) * size, chosen.size());
        int to = (int) Math.min(from + size, chosen.size());
        List<Object> record = new ArrayList<>();
        for (Post post : chosen.subList(from, to)) {
            record.add(circleJson(post));
        }
        return ok("获取成功", json("record", record, "hasNext", to < chosen.size()));
    }

    private Object commentAdd(Form form) throws Failure {
        User user = signedIn(form);
        Post post = knownPost(form);
        String text = form.get("text_msg");
        long type = form.number("type_id", CommentInfo.TYPE_COMMENT);
        check(!text.trim().isEmpty(), "评论内容不能为空");
        check(type == CommentInfo.TYPE_COMMENT || type == CommentInfo.TYPE_REPLY, "评论类型不正确");
        String replyUserId = type == CommentInfo.TYPE_REPLY ? knownUser(form.get("reply_user_id")).id : null;
        newComment(post, user.id, replyUserId, text);
        return ok("评论成功", commentsJson(post));
    }

    private Object commentDelete(Form form) throws Failure {
        User user = signedIn(form);
        Post post = knownPost(form);
        Comment comment = findComment(post, form.number("comment_id", -1));
        check(comment != null, "评论不存在");
        check(comment.userId.equals(user.id), "只能删除自己的评论");
        post.comments.remove(comment);
        return ok("删除成功", commentsJson(post));
    }

    private Object circleDelete(Form form) throws Failure {
        User user = signedIn(form);
        Post post = knownPost(form);
        check(post.userId.equals(user.id), "只能删除自己的动态");
        posts.remove(post.circleId);
        return ok("删除成功", null);
    }

    private Object profileUpdate(Form form) throws Failure {
        User user = signedIn(form);
        String nickName = form.get("nick_name").trim();
        check(!nickName.isEmpty(), "昵称不能为空");
        user.nickName = nickName;
        user.country = emptyToNull(form.get("country"));
        user.province = emptyToNull(form.get("province"));
        user.city = emptyToNull(form.get("city"));
        byte[] logo = form.files.get("logo_content");
        if (logo != null && logo.length > 0) {
            user.logoPath = "/logo/" + user.id + ".jpg";
            user.logoVersion++;
            files.put(user.logoPath, logo);
        }
        return ok("保存成功", null);
    }

    /** Keeps the post; every file part is a picture, kept in the order sent. */
    private Object postCircle(Form form) throws Failure {
        User user = signedIn(form);
        String text = form.get("text_msg");
        check(!text.trim().isEmpty() || !form.files.isEmpty(), "内容不能为空");
        Post post = newPost(user.id, text);
        post.award = Boolean.parseBoolean(form.get("award"));
        post.address = emptyToNull(form.get("address"));
        post.point = form.get("latitude").isEmpty() ? null : form.get("latitude") + "," + form.get("longitude");
        for (byte[] picture : form.files.values()) {
            String path = "/pictures/" + (nextId++) + ".jpg";
            files.put(path, picture);
            post.pictures.add(path);
        }
        return ok("发布成功", String.valueOf(post.circleId));
    }

    /** Makes an order for fee (in fen) to a post or, with comment_id, to a comment; none is paid. */
    private Object payUnifiedOrder(Form form) throws Failure {
        signedIn(form);
        long fee = form.number("fee", 0);
        check(fee > 0 && fee <= 1000000, "金额不正确");
        Post post = knownPost(form);
        long commentId = form.number("comment_id", 0);
        check(commentId == 0 || findComment(post, commentId) != null, "评论不存在");
        // The app id, partner id and prepay id are fixed or made-up values, and the sign is random
        // hex. With WeChat Pay's app payment, the prepay id comes from WeChat's unified order and
        // the sign is computed over these fields with the merchant key. So the WeChat client would
        // refuse these parameters, and no order here can reach payment.
        String appId = "wx0000circleserver";
        String partnerId = "1900000109";
        String prepayId = "wx" + System.currentTimeMillis() + (nextId++);
        String nonce = String.format("%032x", new BigInteger(128, random));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = String.format("%032X", new BigInteger(128, random));
        unpaidOrders.put(prepayId, fee);
        return ok("下单成功", json("appid", appId, "partnerid", partnerId, "prepayid", prepayId,
                "noncestr", nonce, "timestamp", timestamp, "packageName", "Sign=WXPay", "sign", sign));
    }

    /** Whether a post was added after timestamp (millis). */
    private Object circleHasNew(Form form) {
        long since = form.number("timestamp", 0);
        boolean found = false;
        for (Post post : posts.values()) {
            found |= post.addTime > since;
        }
        return ok(found ? "有新动态" : "没有新动态", found);
    }

    // ---- state ----

    private User newUser(String email, String password, String nickName, String appName, int userType) {
        User user = new User();
        user.id = "u" + (nextId++);
        user.openId = user.id;
        user.email = email;
        user.password = password;
        user.nickName = nickName;
        user.appName = appName;
        user.userType = userType;
        users.put(user.id, user);
        return user;
    }

    private Post newPost(String userId, String text) {
        Post post = new Post();
        post.circleId = nextId++;
        post.userId = userId;
        post.text = text;
        post.addTime = System.currentTimeMillis();
        posts.put(post.circleId, post);
        return post;
    }

    private Comment newComment(Post post, String userId, String replyUserId, String text) {
        Comment comment = new Comment();
        comment.commentId = nextId++;
        comment.circleId = post.circleId;
        comment.typeId = replyUserId == null ? CommentInfo.TYPE_COMMENT : CommentInfo.TYPE_REPLY;
        comment.userId = userId;
        comment.replyUserId = replyUserId;
        comment.text = text;
        post.comments.add(comment);
        return comment;
    }

    private String openSession(User user) {
        String sessionId = String.format("%032x", new BigInteger(128, random));
        sessions.put(sessionId, user.id);
        return sessionId;
    }

    private User user(String userId) {
        if (!users.containsKey(userId)) {
            throw new IllegalArgumentException("no user " + userId);
        }
        return users.get(userId);
    }

    private User userByEmail(String email) {
        for (User user : users.values()) {
            if (email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User signedIn(Form form) throws Failure {
        String userId = sessions.get(form.get("session_id"));
        if (userId == null || !users.containsKey(userId)) {
            throw new Failure(NOT_LOGGED_IN, "请先登录");
        }
        return users.get(userId);
    }

    private User knownUser(String userId) throws Failure {
        check(users.containsKey(userId), "用户不存在");
        return users.get(userId);
    }

    private Post knownPost(Form form) throws Failure {
        Post post = posts.get(form.number("circle_id", -1));
        check(post != null, "动态不存在");
        return post;
    }

    private static Comment findComment(Post post, long commentId) {
        for (Comment comment : post.comments) {
            if (comment.commentId == commentId) {
                return comment;
            }
        }
        return null;
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(posts.values());
        Collections.reverse(list);
        return list;
    }

    private static void check(boolean condition, String message) throws Failure {
        if (!condition) {
            throw new Failure(ERROR, message);
        }
    }

    // ---- answers, with the field names of the classes in org.norneto.common.circle.json ----

    /** A JSON object of the given names and values, in order; null values are left out. */
    private static Map<String, Object> json(Object... namesAndValues) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    private static Map<String, Object> result(int retCode, String retMsg, Object result) {
        return json("retCode", retCode, "retMsg", retMsg, "result", result);
    }

    private static Map<String, Object> ok(String retMsg, Object result) {
        return result(0, retMsg, result);
    }

    private Map<String, Object> sessionJson(String sessionId) {
        User user = users.get(sessions.get(sessionId));
        return json("sessionId", sessionId, "userId", user.id, "appName", user.appName,
                "userType", user.userType, "nickName", user.nickName);
    }

    private static Map<String, Object> profileJson(User user) {
        return json("openId", user.openId, "nickName", user.nickName, "sex", user.sex, "country", user.country,
                "province", user.province, "city", user.city, "localImageUrl", user.logoPath,
                "localImageVersion", user.logoVersion);
    }

    private Map<String, Object> circleJson(Post post) {
        User author = users.get(post.userId);
        return json("circleId", post.circleId, "userId", author.id, "appName", author.appName,
                "userType", author.userType, "nickName", author.nickName, "authorLogoPath", author.logoPath,
                "textMsg", post.text, "award", post.award, "address", post.address,
                "pictures", new ArrayList<>(post.pictures), "addTime", post.addTime,
                "commentList", commentsJson(post));
    }

    private List<Object> commentsJson(Post post) {
        List<Object> list = new ArrayList<>();
        for (Comment comment : post.comments) {
            User author = users.get(comment.userId);
            User replied = comment.replyUserId == null ? null : users.get(comment.replyUserId);
            list.add(json("commentId", comment.commentId, "circleId", comment.circleId, "typeId", comment.typeId,
                    "authorUserId", author.id, "authorAppName", author.appName,
                    "authorUserType", author.userType, "authorNickName", author.nickName,
                    "replyUserId", comment.replyUserId, "replyNickName", replied == null ? null : replied.nickName,
                    "textMsg", comment.text, "awardCount", comment.awardCount));
        }
        return list;
    }

    // ---- HTTP plumbing ----

    private static String servicePath(String path) {
        return path.startsWith("/") ? path : "/service/" + path;
    }

    private static String appName(Form form) {
        String appName = form.get("app_name").trim();
        return appName.isEmpty() ? APP_NAME : appName;
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static Form parse(String rawQuery, String contentType, byte[] body) {
        Form form = new Form();
        parseUrlEncoded(rawQuery, form.fields);
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            parseMultipart(param(contentType, "boundary"), body, form);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form.fields);
        }
        return form;
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits a multipart body into text fields and file parts (the parts with a filename). Any
     * multipart type: OkHttp's MultipartBody.Builder, as the app uses it, sends multipart/mixed.
     */
    private static void parseMultipart(String boundary, byte[] body, Form form) {
        // ISO-8859-1 maps each byte to one char, so file bytes survive the round trip.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = boundary == null ? -1 : text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int start = text.indexOf("\r\n", at) + 2;
            int end = text.indexOf("\r\n" + delimiter, start);
            int split = text.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) {
                return;
            }
            String headers = new String(text.substring(start, split).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            byte[] content = text.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            String name = param(headers, "name");
            if (name != null && param(headers, "filename") != null) {
                form.files.put(name, content);
            } else if (name != null) {
                form.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
    }

    /** A header parameter such as boundary=..., name="..." or filename="...", or null. */
    private static String param(String header, String key) {
        Matcher matcher = Pattern.compile("(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE).matcher(header);
        return !matcher.find() ? null : matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, Object answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
