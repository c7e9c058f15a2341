// Stand-in for the framework's remote request writer: writes the request body.
package bxm.container;

import java.io.IOException;
import java.io.OutputStream;

public interface RemoteRequestHandler {

    void writeTo(OutputStream outStream) throws IOException;
}
