// Stand-in for the framework's marshaller: writes and reads message objects on a stream.
package bxm.omm.marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IBxmMarshaller {

    void marshal(Object object, OutputStream out, String encoding) throws IOException;

    Object unmarshal(Class<?> type, InputStream in) throws IOException;

    Object unmarshal(Class<?> type, InputStream in, String encoding) throws IOException;
}
