/*
 * Stand-in for the Facebook SDK 3.x Graph request: answers the local test user's Graph paths
 * (TestUser) while the session is open.
 */
package com.facebook;

import android.os.Bundle;

public class Request {
  private final Session session;
  private final String graphPath;

  public Request(Session session, String graphPath) {
    this(session, graphPath, null, HttpMethod.GET);
  }

  public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
    this.session = session;
    this.graphPath = graphPath;
  }

  public Response executeAndWait() {
    if (session == null || !session.isOpened()) {
      return new Response(null, new FacebookRequestError("session is not open"));
    }
    return new Response(TestUser.answer(graphPath), null);
  }
}
