// Small replacement for the update library's HTTP interface, written for this project.
package com.vector.update_app;

import java.util.Map;

public interface HttpManager {

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }
}
