/*
 * A fixed key-value pair; HttpRequestBuilder reads pairs with String values as query parameters.
 */
package cn.selvalio.ufile.util;

/**
 * 请求参数：一个键和它的值
 */
public class Parameter<T> {
  private final String key;
  private final T value;

  public Parameter(String key, T value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public T getValue() {
    return value;
  }
}
