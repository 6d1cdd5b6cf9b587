package cn.selvalio.ufile.http.response;

import okhttp3.Response;

/**
 * Http 响应结果解析器
 *
 */
public interface ResponseParser<R, E> {
  /**
   * @param response Http响应
   * @return 需要解析的返回值
   */
  R parseHttpResponse(Response response) throws Throwable;

  /**
   * @param response Http 错误响应
   * @return 需要解析的错误码对象
   */
  E parseErrorResponse(Response response) throws Throwable;
}
