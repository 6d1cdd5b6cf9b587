/*
 * Builds an OkHttp GET call. addParam appends to a parameter list created on first use and returns
 * this for chaining. build derives the URL from baseUrl and that list, sets the headers and
 * creates the call on the customized client.
 */
package cn.selvalio.ufile.http.request;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import cn.selvalio.ufile.util.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * get请求构建器
 *
 */
public class GetRequestBuilder extends HttpRequestBuilder<List<Parameter<String>>> {
  public GetRequestBuilder addParam(Parameter param) {
    if (params == null) {
      params = new ArrayList<>();
    }
    params.add(param);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Call build(OkHttpClient httpClient) {
    if (params == null) {
      params = new ArrayList<>();
    }

    builder = new Request.Builder().get();

    String url = generateGetUrl(baseUrl,params);
    builder.url(url);

    // Headers.of rejects a null map, so a missing header map is replaced by an empty one.
    if (header == null) {
      header = new HashMap<>();
    }
    builder.headers(Headers.of(header));

    return customizeOkHttpClient(httpClient).newCall(createRequest());
  }
}
