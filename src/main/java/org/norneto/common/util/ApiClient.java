package org.norneto.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.norneto.common.circle.json.CircleInfo;

/**
 * The app's one HTTP client. When the system property "api.server" names a server (such as
 * http://127.0.0.1:8080), every request goes there on the same path instead of the address the
 * code names.
 */
public class ApiClient {

    private static final String PICTURE_HOST = "http://pic.circle.example";

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String server = System.getProperty("api.server");
                    HttpUrl target = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
                    if (target != null) {
                        HttpUrl url = request.url().newBuilder().scheme(target.scheme())
                                .host(target.host()).port(target.port()).build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            }).build();

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** The WeChat app id of the circle's app: its apps are registered under their keys. */
    public static String resolveAppId(String appKey) {
        return ParamUtils.safeString(appKey);
    }

    /** The full addresses of a post's pictures, in their order; none for null. */
    public static ArrayList<String> getPictureUrls(CircleInfo circle, List<String> pictures) {
        ArrayList<String> urls = new ArrayList<>();
        if (pictures != null) {
            for (String picture : pictures) {
                urls.add(PICTURE_HOST + picture);
            }
        }
        return urls;
    }
}
