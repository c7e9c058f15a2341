// Stand-in for the framework's remote response reader: an HttpClient response handler that reads the body.
package bxm.container;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ResponseHandler;

public interface RemoteResponseHandler<T> extends ResponseHandler<T> {

    T receiveFrom(InputStream inStream) throws IOException;
}
