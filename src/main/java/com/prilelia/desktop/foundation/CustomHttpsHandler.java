/*
 * Supplies https URL connections, taking one from DialogUtils while its override count is positive
 * and otherwise opening one through ClientConnectionFactory over the client from
 * HttpClientFactory.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.common.http.HttpClientFactory;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

final class CustomHttpsHandler extends sun.net.www.protocol.https.Handler {
  private HttpsHandlerFactory owner;

  CustomHttpsHandler(HttpsHandlerFactory owner) {
    super();
    this.owner = owner;
  }

  @Override
  protected final URLConnection openConnection(URL url, Proxy proxy) {
    URLConnection connection;
    // Only a count above zero selects DialogUtils; zero or below falls through to
    // ClientConnectionFactory.
    if(DialogUtils.connectionOverrideCount > 0) {
      connection =  DialogUtils.access$100();
    } else {
      connection = new com.prilelia.desktop.network.ClientConnectionFactory(HttpClientFactory.getClient()).openConnection(url);
    }
    return connection;
  }
}
