/*
 * Builds an OkHttp POST call whose body is the params string encoded with mediaType, sent to
 * baseUrl unchanged with the header map attached.
 */
package cn.selvalio.ufile.http.request;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.HashMap;

/**
 * String POST 请求构建器
 *
 */
public class PostStringRequestBuilder extends HttpRequestBuilder<String> {
  /**
   * {@inheritDoc}
   */
  @Override
  public Call build(OkHttpClient httpClient) {
    // This guarantees RequestBody.create receives a string, so a request with no params goes out
    // with an empty body.
    if (params == null) {
      params = "";
    }

    RequestBody requestBody = RequestBody.create(mediaType, params);
    builder = new Request.Builder().post(requestBody);
    builder.url(baseUrl);

    if (header == null) {
      header = new HashMap<>();
    }
    builder.headers(Headers.of(header));

    return customizeOkHttpClient(httpClient).newCall(createRequest());
  }

}
