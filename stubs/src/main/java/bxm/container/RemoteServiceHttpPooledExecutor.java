// Stand-in for the framework's pooled service executor: POSTs what the request handler writes to its URL
// through a pooled Apache HttpClient and hands the answer to the response handler.
package bxm.container;

import bxm.omm.marshaller.IBxmMarshaller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class RemoteServiceHttpPooledExecutor<H> {

    private final URL url;

    private final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

    private final CloseableHttpClient httpClient;

    public RemoteServiceHttpPooledExecutor(URL url, IBxmMarshaller marshaller, int poolSize) {
        this.url = url;
        connectionManager.setMaxTotal(poolSize);
        connectionManager.setDefaultMaxPerRoute(poolSize);
        this.httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    /** An IOException on the way, a refused connection for one, becomes RemoteBusinessException. */
    public <S> S execute(RemoteRequestHandler requestHandler, RemoteResponseHandler<S> responseHandler)
            throws RemoteBusinessException {
        try {
            HttpPost post = new HttpPost(url.toURI());
            post.setEntity(new EntityTemplate(requestHandler::writeTo));
            return httpClient.execute(post, responseHandler);
        } catch (IOException | URISyntaxException e) {
            throw new RemoteBusinessException("remote service call to " + url + " failed: " + e.getMessage(), e);
        }
    }

    /** Releases the pooled connections; the executor stays usable. */
    public void shutdown() {
        connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }
}
