/*
 * Runs live queries against a server by posting the query over HTTP and then streaming its results
 * over a CometD channel. The constructor takes a NetworkClients holder, adds logging listeners to
 * three meta channels, and blocks until the Bayeux handshake reaches CONNECTED or the timeout
 * passes. Each query call POSTs a one-element JSON array to /rest/query, reads the channel id from
 * the reply, subscribes to that channel and hands every message to a MessageHandler. The returned
 * future completes on a stop, destroy or error message. NetworkClientsImpl builds the shared Jetty
 * HTTP client, WebSocket client and Bayeux client, and close stops them.
 */
package net.elsaza.live.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import net.elsaza.live.QueryListener;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.cometd.websocket.client.JettyWebSocketTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpRequestException;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CometdLiveClient implements LiveClient {
  /**
   * Milliseconds. Used as the handshake wait and HTTP connect timeout when no timeout is given,
   * and always used for the disconnect wait in NetworkClientsImpl.close.
   */
  private static final long DEFAULT_TIMEOUT = 10_000;
  private static final Logger LOGGER = LoggerFactory.getLogger(CometdLiveClient.class);
  private final NetworkClients network;
  private final BayeuxClient cometd;
  private final String baseUrl;
  /**
   * serializeNulls keeps null query parameters in the request body as JSON null, so a null span or
   * description is sent rather than dropped.
   */
  final Gson gson = new GsonBuilder().serializeNulls().create();

  public CometdLiveClient(String baseUrl, String username, String password) throws Exception {
    this(baseUrl, username, password, DEFAULT_TIMEOUT);
  }

  public CometdLiveClient(String baseUrl, String username, String password, long timeout)
      throws Exception {
    this(baseUrl, timeout, new NetworkClientsImpl(baseUrl, username, password, timeout));
  }

  /**
   * If the session is not CONNECTED within timeout milliseconds, the network clients are closed
   * before the exception is thrown, so a failed constructor leaves no clients running.
   */
  public CometdLiveClient(String baseUrl, long timeout, NetworkClients network) throws Exception {
    this.baseUrl = baseUrl;
    this.network = network;
    this.cometd = network.getBayeuxClient();
    // These meta channel listeners only log. A failed subscribe for a query is handled by the
    // callback that query passes to subscribe.
    cometd
        .getChannel("/meta/unsuccessful")
        .addListener(
            new ClientSessionChannel.MessageListener() {
              public void onMessage(ClientSessionChannel channel, Message message) {
                LOGGER.info("/meta/unsuccessful {} {}", channel, message);
              }
            });
    cometd
        .getChannel("/meta/unsubscribe")
        .addListener(
            new ClientSessionChannel.MessageListener() {
              public void onMessage(ClientSessionChannel channel, Message message) {
                if (!message.isSuccessful()) {
                  LOGGER.info("/meta/unsubscribe not sucessfull {} {}", channel, message);
                }
              }
            });
    cometd
        .getChannel("/meta/subscribe")
        .addListener(
            new ClientSessionChannel.MessageListener() {
              public void onMessage(ClientSessionChannel channel, Message message) {
                if (!message.isSuccessful()) {
                  LOGGER.info("/meta/subscribe not sucessfull {} {}", channel, message);
                }
              }
            });
    cometd.handshake(timeout);
    // waitFor returns false when CONNECTED is not reached within timeout milliseconds.
    boolean handshaken = cometd.waitFor(timeout, BayeuxClient.State.CONNECTED);
    if (!handshaken) {
      network.close();
      throw new Exception("Could not handshake with cometd server");
    }
  }

  /**
   * Same as the full overload, with a fixed description.
   */
  public CompletableFuture<Void> query(
      String provider,
      String expression,
      String span,
      boolean follow,
      MessageHandler handler)
      throws InterruptedException, ExecutionException, HttpRequestException, TimeoutException {
    return this.query(
        provider,
        expression,
        span,
        follow,
        "query from live jvm client",
        handler);
  }

  @Override
  public CompletableFuture<Void> query(
      String provider,
      String expression,
      String span,
      boolean follow,
      String description,
      QueryListener listener)
      throws InterruptedException, ExecutionException, HttpRequestException, TimeoutException {
    return this.query(
        provider,
        expression,
        span,
        follow,
        description,
        MessageHandler.createMessageHandler(listener));
  }

  /**
   * Works in two stages. A blocking HTTP POST registers the query and returns the channel id, then
   * an asynchronous subscription drives the returned future. A status other than 200, or a body
   * that is not a one-element array, throws before anything is subscribed.
   */
  @Override
  public CompletableFuture<Void> query(
      String provider,
      String expression,
      String span,
      boolean follow,
      String description,
      MessageHandler handler)
      throws InterruptedException, ExecutionException, HttpRequestException, TimeoutException {
    HttpClient httpClient = network.getHttpClient();
    JsonObject queryParams = new JsonObject();
    queryParams.addProperty("description", description);
    queryParams.addProperty("provider", provider);
    queryParams.addProperty("expression", expression);
    queryParams.addProperty("follow", follow);
    // preload is always sent as true; only follow and span vary per call.
    queryParams.addProperty("preload", true);
    queryParams.addProperty("span", span);
    JsonArray params = new JsonArray();
    params.add(queryParams);
    // Example body:
    // [{"description":"d","provider":"p","expression":"e","follow":false,"preload":true,"span":"1h"}].
    Request request =
        httpClient
            .newRequest(baseUrl + "/rest/query")
            .method(HttpMethod.POST)
            .content(new StringContentProvider(gson.toJson(params), "utf-8"))
            .header(HttpHeader.ACCEPT, "application/json")
            .header(HttpHeader.CONTENT_TYPE, "application/json;charset=UTF-8");
    // send blocks until the whole response has been read.
    ContentResponse response = request.send();
    int status = response.getStatus();
    String jsonResponse = response.getContentAsString();
    if (status != 200) {
      throw new HttpRequestException(String.format("Request Not Ok: %s", jsonResponse), request);
    }
    JsonElement data = gson.fromJson(jsonResponse, JsonElement.class);
    // One query object was sent, so exactly one item is expected back. For example, [] or a
    // two-element array is rejected.
    if (data.getAsJsonArray().size() != 1) {
      throw new HttpResponseException(
          String.format("Expected one item in response, got: %s", jsonResponse), response);
    }
    String channelId = data.getAsJsonArray().get(0).getAsJsonObject().get("channel").getAsString();
    if (channelId == null) {
      throw new HttpResponseException("Could not find cometd channel id in response", response);
    }
    ClientSessionChannel channel = cometd.getChannel(channelId);
    // Two linked futures. responseFuture is returned to the caller, and queryFuture is completed
    // by the message listener. Completing either one completes the other, so a caller who cancels
    // responseFuture also ends the query. Whichever way the query ends, queryFuture's handler
    // unsubscribes from the channel.
    CompletableFuture<Void> responseFuture = new CompletableFuture<>();
    CompletableFuture<Void> queryFuture = new CompletableFuture<>();

    responseFuture.handle(
        (value, throwable) -> {
          if (throwable != null) queryFuture.completeExceptionally(throwable);
          else queryFuture.complete(null);
          return null;
        });

    queryFuture.handle(
        (value, error) -> {
          // The isDone check skips re-completing the caller's future when the completion started
          // there.
          if (!responseFuture.isDone()) {
            if (error != null) {
              responseFuture.completeExceptionally(error);
            } else responseFuture.complete(null);
          }
          channel.unsubscribe();
          return null;
        });

    // The second argument runs for each data message on the channel; the third receives the
    // server's reply to the subscribe request.
    channel.subscribe(
        null,
        (session, message) -> {
          LOGGER.trace("channel {} onMessage: {}", channelId, message);
          try {
            Map<String, Object> event = message.getDataAsMap();
            // The handler runs before the type is checked, so it also sees the final stop or
            // destroy message.
            handler.onMessage(event);
            Object eventType = event.get("type");
            // A warning fails the query only when its text contains "Exception" or "Cancelling".
            // Any other warning is passed to the handler and the query continues.
            if ("warning".equals(eventType) && event.get("message") instanceof String) {
              String text = (String) event.get("message");
              if (text.contains("Exception") || text.contains("Cancelling")) {
                queryFuture.completeExceptionally(
                    new Exception(String.format("Received warning with exception: %s", text)));
              }
            } else if ("stop".equals(eventType) && "Error".equals(event.get("reason"))) {
              queryFuture.completeExceptionally(
                  new Exception(String.format("Received stop with error: %s", event.get("reason"))));
            } else if ("destroy".equals(eventType) || "stop".equals(eventType)) {
              queryFuture.complete(null);
            }
          } catch (Throwable e) {
            LOGGER.warn("Exception when processing message", e);
            queryFuture.completeExceptionally(e);
          }
        },
        message -> {
          if (message.isSuccessful()) {
            LOGGER.debug("Subscribed successfully");
          } else {
            // A rejected subscription fails the query, so the caller's future does not wait
            // forever for messages.
            queryFuture.completeExceptionally(
                new Exception(String.format("Error trying to subscribe: %s", message)));
          }
        });
    // Returned before any message has arrived; callers wait on it to learn when the query ended.
    return responseFuture;
  }

  @Override
  public void close() throws Exception {
    // This also stops the HTTP client returned by getHttpClient.
    network.close();
  }

  public HttpClient getHttpClient(){
    // Returns the shared client that query uses for its POSTs, so stopping it affects later
    // queries.
    return network.getHttpClient();
  }

  /**
   * Builds and owns the three network clients. The WebSocket client and both Bayeux transports
   * reuse the one HTTP client.
   */
  static class NetworkClientsImpl implements NetworkClients {
    private final BayeuxClient cometd;
    private final HttpClient httpClient;
    private final WebSocketClient wsClient;

    public NetworkClientsImpl(String baseUrl, String username, String password) throws Exception {
      this(baseUrl, username, password, DEFAULT_TIMEOUT);
    }

    public NetworkClientsImpl(String inputBaseUrl, String username, String password, long defaultTimeout)
        throws Exception {
      if (inputBaseUrl == null) throw new Exception("Argument baseUrl cannot be null");
      if (username == null || password == null)
        throw new Exception("Username or password cannot be null");
      String baseUrl = inputBaseUrl.endsWith("/") ? inputBaseUrl.substring(0, inputBaseUrl.length() - 1) : inputBaseUrl;
      if (!inputBaseUrl.startsWith("https"))
        LOGGER.warn("Basic authentication is not safe without https");
      String bayeuxServerUrl = baseUrl + "/cometd";
      SslContextFactory sslContextFactory = new SslContextFactory.Client();
      Map<String, Object> transportOptions = new HashMap<>();
      // 4 * 1024 * 1024 = 4194304 bytes, applied to both transports through the shared options
      // map.
      transportOptions.put("maxMessageSize", 4 * 1024 * 1024);
      httpClient = new HttpClient(sslContextFactory);
      // Redirects are not followed, so a redirect reply to the credential check fails the 200
      // test.
      httpClient.setFollowRedirects(false);
      httpClient.setConnectTimeout(defaultTimeout);
      httpClient.setUserAgentField(
          new HttpField(
              HttpHeader.USER_AGENT,
              "ElsazaClient/1.0 (jvm/" + System.getProperty("java.version") + "); jetty/9.4"));
      // Storing the result up front makes Jetty send basic credentials on requests under the base
      // URI without waiting for a 401 challenge.
      httpClient.getAuthenticationStore().addAuthenticationResult(
          new BasicAuthentication.BasicResult(URI.create(baseUrl), username, password));
      httpClient.start();
      try {
        if (httpClient.newRequest(baseUrl).method(HttpMethod.GET).send().getStatus() != 200)
          throw new Exception(String.format("Could not GET %s with provided credentials", baseUrl));
        wsClient = new WebSocketClient(httpClient);
        wsClient.start();
      } catch (Exception e) {
        httpClient.stop();
        throw e;
      }
      JettyWebSocketTransport wsTransport =
          new JettyWebSocketTransport(transportOptions, null, wsClient);
      LongPollingTransport longPollingTransport =
          new LongPollingTransport(transportOptions, httpClient);
      // WebSocket is the preferred transport and long polling is the fallback.
      cometd = new BayeuxClient(bayeuxServerUrl, wsTransport,
          new ClientTransport[]{longPollingTransport});
    }

    /**
     * Disconnects only when connected, waiting up to DEFAULT_TIMEOUT. A failure stopping either
     * client is logged rather than thrown, so the WebSocket client is still stopped when stopping
     * the HTTP client fails.
     */
    public void close() throws Exception {
      if (cometd.isConnected()) {
        cometd.disconnect();
        boolean disconnected = cometd.waitFor(DEFAULT_TIMEOUT, BayeuxClient.State.DISCONNECTED);
        if (!disconnected) {
          LOGGER.info("Disconnect attempt was not sucessfull");
        }
      }
      try {
        httpClient.stop();
      } catch (Throwable e) {
        LOGGER.warn("Error stopping http client", e);
      }
      try {
        wsClient.stop();
      } catch (Throwable e) {
        LOGGER.warn("Error stopping ws client", e);
      }
    }

    public BayeuxClient getBayeuxClient() {
      return cometd;
    }

    public HttpClient getHttpClient() {
      return httpClient;
    }
  }

  /**
   * The three-argument CometdLiveClient constructor takes any implementation. It uses
   * getBayeuxClient once at construction and calls getHttpClient on every query.
   */
  interface NetworkClients extends AutoCloseable {
    BayeuxClient getBayeuxClient();

    HttpClient getHttpClient();
  }
}
