/*
 * Stand-in for the app's own servers: a failed call, carried to the client as the error the client
 * maps (RpcError code over the endpoint, HTTP status over REST; code 4 / 400 carry a domain
 * exception as {"@type":"<SimpleName>",...props}).
 */
package server;

import java.util.Map;

final class ServerError extends RuntimeException {
  private static final long serialVersionUID = 1L;
  static final int PLATFORM = 0;
  static final int SYNTAX = 2;
  static final int DOMAIN = 4;
  static final int SECURITY = 5;

  final int code;
  private final Map<String, Object> body;

  private ServerError(int code, String message, Map<String, Object> body) {
    super(message);
    this.code = code;
    this.body = body;
  }

  /** A domain exception of com.obtazo.nemo.model, e.g. domain("InvalidPincodeException", "pincode", p). */
  static ServerError domain(String type, Object... props) {
    Map<String, Object> body = Json.map(props);
    Map<String, Object> typed = Json.map("@type", type);
    typed.putAll(body);
    return new ServerError(DOMAIN, type, typed);
  }

  static ServerError syntax(String message) {
    return new ServerError(SYNTAX, message, null);
  }

  static ServerError security(String message) {
    return new ServerError(SECURITY, message, null);
  }

  int httpStatus() {
    switch (code) {
      case DOMAIN:
        return 400;
      case SECURITY:
        return 401;
      case SYNTAX:
        return 404;
      default:
        return 500;
    }
  }

  String errorText() {
    return body != null ? Json.write(body) : getMessage();
  }
}
