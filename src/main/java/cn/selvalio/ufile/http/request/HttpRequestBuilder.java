/*
 * Collects a request's parts through chained setters that return this, then leaves it to each
 * subclass's build to turn them into an OkHttp Call. The shared state is the five fields: the
 * setters fill them, and a subclass reads them and fills builder before createRequest runs.
 * Because the setters return the base type, a chain must call any subclass method before calling
 * them.
 */
package cn.selvalio.ufile.http.request;

import cn.selvalio.ufile.util.Parameter;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.List;
import java.util.Map;

/**
 * Http 请求构建器的基类
 *
 */
public abstract class HttpRequestBuilder<T> {
  protected T params;
  protected Map<String, String> header;
  protected String baseUrl;
  protected Request.Builder builder;
  protected MediaType mediaType;

  public HttpRequestBuilder<T> baseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public HttpRequestBuilder<T> params(T params) {
    this.params = params;
    return this;
  }

  public HttpRequestBuilder<T> headers(Map<String, String> header) {
    this.header = header;
    return this;
  }

  public HttpRequestBuilder<T> mediaType(MediaType mediaType) {
    this.mediaType = mediaType;
    return this;
  }

  /**
   * @param httpClient 发送请求的客户端
   * @return 待执行的请求
   */
  public abstract Call build(OkHttpClient httpClient);

  /**
   * The parameters become the encoded query of baseUrl; with none, baseUrl is returned as given.
   */
  protected String generateGetUrl(String baseUrl, List<Parameter<String>> params) {
    // Checking for an empty list first means baseUrl is not parsed at all in that case, so the
    // text comes back exactly as given.
    if (params.isEmpty()) {
      return baseUrl;
    }
    // HttpUrl.get throws IllegalArgumentException when baseUrl is not a well-formed http or https
    // URL.
    HttpUrl.Builder urlBuilder = HttpUrl.get(baseUrl).newBuilder();
    for (Parameter<String> param : params) {
      // Parameters are appended in list order, and duplicates are kept; keys and values are
      // percent-encoded, so "a b" becomes a%20b and "u&1" becomes u%261.
      urlBuilder.addQueryParameter(param.getKey(), param.getValue());
    }
    return urlBuilder.build().toString();
  }

  /**
   * The client that the call runs on.
   */
  protected OkHttpClient customizeOkHttpClient(OkHttpClient httpClient) {
    return httpClient;
  }

  protected Request createRequest() {
    // builder is never assigned in this class, so a subclass must set it before this is called.
    return builder.build();
  }
}
