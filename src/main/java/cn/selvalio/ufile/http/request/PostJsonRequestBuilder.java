/*
 * Builds an OkHttp POST call whose body is a Gson JsonObject serialized with toString under
 * mediaType. build targets baseUrl unchanged and adds the header map before creating the call on
 * the customized client.
 */
package cn.selvalio.ufile.http.request;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * JSON POST 请求构建器
 */
public class PostJsonRequestBuilder extends HttpRequestBuilder<JsonObject> {
    /**
     * {@inheritDoc}
     */
    @Override
    public Call build(OkHttpClient httpClient) {
        // Without params the body sent is the empty object {}.
        if (params == null) {
            params = new JsonObject();
        }

        RequestBody requestBody = RequestBody.create(mediaType, params.toString());
        builder = new Request.Builder().post(requestBody);
        builder.url(baseUrl);

        if (header == null) {
            header = new HashMap<>();
        }
        builder.headers(Headers.of(header));

        return customizeOkHttpClient(httpClient).newCall(createRequest());
    }
}
