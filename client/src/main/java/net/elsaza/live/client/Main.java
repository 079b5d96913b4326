/*
 * Command-line runner. It reads base URL, username, password, "follow" or any other word,
 * provider, expression and span from the arguments. It runs one query and prints each raw message
 * as JSON until that query ends.
 */
package net.elsaza.live.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.CompletableFuture;

public class Main {

  public static void main(String[] args) throws Exception {
    String baseUrl = args[0];
    String username = args[1];
    String password = args[2];
    boolean follow = "follow".equals(args[3]);
    String provider = args[4];
    String expression = args[5];
    String span = args[6];
    Gson gson = new GsonBuilder().serializeNulls().create();
    try (CometdLiveClient client = new CometdLiveClient(baseUrl, username, password)) {
      CompletableFuture<Void> future =
          client.query(
              provider,
              expression,
              span,
              follow,
              event -> {
                System.out.println(gson.toJson(event));
              });
      // Blocks until a stop or destroy message. A failed query is rethrown as ExecutionException,
      // and the client is closed either way.
      future.get();
    }
  }
}
