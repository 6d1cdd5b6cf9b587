/*
 * Builds an OkHttp DELETE call. addParam collects Parameter entries into a list created on first
 * use. build passes that list and baseUrl to generateGetUrl for the URL, attaches the header map
 * and creates the call on the client returned by customizeOkHttpClient.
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

public class DeleteRequestBuilder extends HttpRequestBuilder<List<Parameter<String>>> {
  public HttpRequestBuilder<List<Parameter<String>>> addParam(Parameter param) {
    if (params == null) {
      params = new ArrayList<>();
    }
    params.add(param);
    return this;
  }

  @Override
  public Call build(OkHttpClient httpClient) {
    if (params == null) {
      params = new ArrayList<>();
    }

    builder = new Request.Builder().delete();
    String url = generateGetUrl(baseUrl,params);
    builder.url(url);

    if (header == null) {
      header = new HashMap<>();
    }
    builder.headers(Headers.of(header));

    return customizeOkHttpClient(httpClient).newCall(createRequest());
  }
}
