/*
 * Runs each HttpRequestBuilder subclass against a MockWebServer and checks what actually arrives:
 * the method, the path with its encoded query, the body and Content-Type. Every request goes
 * through send, which sets the server URL and a marker header on the builder. It then executes the
 * call and hands back the recorded request.
 */
package cn.selvalio.ufile.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.selvalio.ufile.util.Parameter;
import com.google.gson.JsonObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Rule;
import org.junit.Test;

import java.util.Collections;

public class RequestBuildersTest {
  @Rule
  public MockWebServer server = new MockWebServer();
  private final OkHttpClient client = new OkHttpClient();

  private RecordedRequest send(HttpRequestBuilder<?> builder) throws Exception {
    // One reply is queued per request; without it the call would get no answer.
    server.enqueue(new MockResponse());
    // baseUrl and headers are set after the caller's own chain, so each test leaves them out.
    builder.baseUrl(server.url("/bucket/key").toString())
        .headers(Collections.singletonMap("X-Test", "yes"));
    // try-with-resources closes the response so its connection is released before the next send.
    try (Response response = builder.build(client).execute()) {
      assertEquals(200, response.code());
    }
    // takeRequest blocks until the server has recorded the request, so the assertions see the
    // finished request.
    RecordedRequest request = server.takeRequest();
    assertEquals("yes", request.getHeader("X-Test"));
    return request;
  }

  @Test
  public void queryBuildersPutTheirParamsInTheEncodedQuery() throws Exception {
    // addParam is a subclass method and comes before any base setter, whose HttpRequestBuilder
    // return type would hide it.
    RecordedRequest get = send(new GetRequestBuilder().addParam(new Parameter<>("prefix", "a b"))
        .addParam(new Parameter<>("max", "10")));
    assertEquals("GET", get.getMethod());
    // The space is sent as %20, and the parameters keep the order in which they were added.
    assertEquals("/bucket/key?prefix=a%20b&max=10", get.getPath());

    RecordedRequest head = send(new HeadRequestBuilder().addParam(new Parameter<>("v", "1")));
    assertEquals("HEAD", head.getMethod());
    assertEquals("/bucket/key?v=1", head.getPath());

    RecordedRequest delete = send(new DeleteRequestBuilder().addParam(new Parameter<>("uploadId", "u&1")));
    assertEquals("DELETE", delete.getMethod());
    // The & inside the value is escaped to %26, so it cannot split the parameter in two.
    assertEquals("/bucket/key?uploadId=u%261", delete.getPath());
    assertEquals(0, delete.getBodySize());
  }

  @Test
  public void bodyBuildersSendTheirParamsWithTheMediaType() throws Exception {
    MediaType json = MediaType.get("application/json; charset=utf-8");
    JsonObject object = new JsonObject();
    object.addProperty("name", "x");

    RecordedRequest post = send(new PostJsonRequestBuilder().params(object).mediaType(json));
    assertEquals("POST", post.getMethod());
    assertEquals("/bucket/key", post.getPath());
    assertEquals("{\"name\":\"x\"}", post.getBody().readUtf8());
    // The Content-Type header is exactly the MediaType's text, charset included.
    assertEquals(json.toString(), post.getHeader("Content-Type"));

    RecordedRequest put = send(new PutJsonRequestBuilder().params(object).mediaType(json));
    assertEquals("PUT", put.getMethod());
    assertEquals("{\"name\":\"x\"}", put.getBody().readUtf8());

    RecordedRequest text = send(new PostStringRequestBuilder().params("plain text")
        .mediaType(MediaType.get("text/plain; charset=utf-8")));
    assertEquals("POST", text.getMethod());
    assertEquals("plain text", text.getBody().readUtf8());
    assertEquals("text/plain; charset=utf-8", text.getHeader("Content-Type"));
  }

  @Test
  public void buildersWithoutParamsSendTheBareUrlAndAnEmptyObject() throws Exception {
    // With no parameters the URL comes back unparsed, so there is no trailing question mark.
    assertEquals("/bucket/key", send(new GetRequestBuilder()).getPath());
    // A JSON builder with no params still sends a body, the empty object.
    assertEquals("{}", send(new PostJsonRequestBuilder()).getBody().readUtf8());
    RecordedRequest empty = send(new PostStringRequestBuilder());
    // A string builder with no params sends zero bytes and sets no Content-Type header.
    assertEquals(0, empty.getBodySize());
    assertNull(empty.getHeader("Content-Type"));
  }
}
