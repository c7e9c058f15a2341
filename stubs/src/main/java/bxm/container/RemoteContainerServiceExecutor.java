// Stand-in for the framework's container client: asks an on-demand container to start a batch.
package bxm.container;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public abstract class RemoteContainerServiceExecutor {

    /**
     * POSTs one line each of domain, job id, parameters and options; the answer's text names the status.
     */
    public static OnDemandStatus startBatch(URL url, String domainId, String jobId, String[] parameters,
            Set<OnDemandCommandOption> opts) throws Exception {
        StringBuilder request = new StringBuilder();
        request.append("domainId=").append(domainId).append('\n');
        request.append("jobId=").append(jobId).append('\n');
        request.append("parameters=").append(parameters == null ? "" : String.join(" ", parameters)).append('\n');
        request.append("options=").append(opts == null ? "" : opts.toString()).append('\n');
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url.toURI());
            post.setEntity(new StringEntity(request.toString(), StandardCharsets.UTF_8));
            String answer = httpClient.execute(post, new BasicResponseHandler());
            return OnDemandStatus.valueOf(answer.trim());
        } catch (IOException e) {
            throw new RemoteBusinessException("on-demand start at " + url + " failed: " + e.getMessage(), e);
        }
    }
}
