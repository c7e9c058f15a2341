// Stand-in for the framework's marshaller factory. Its OMM_FLD marshaller writes each object as one
// frame: a 4-byte length, then the object's Java serialization.
package bxm.omm.marshaller.factory;

import bxm.omm.marshaller.IBxmMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BxmMarshallerFactory {

    public enum Marshaller {
        OMM_FLD
    }

    public static BxmMarshallerFactory newInstance() {
        return new BxmMarshallerFactory();
    }

    public IBxmMarshaller getMarshaller(Marshaller type) {
        return new FrameMarshaller();
    }

    private static class FrameMarshaller implements IBxmMarshaller {

        @Override
        public void marshal(Object object, OutputStream out, String encoding) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oout = new ObjectOutputStream(bytes)) {
                oout.writeObject(object);
            }
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeInt(bytes.size());
            bytes.writeTo(dout);
            dout.flush();
        }

        @Override
        public Object unmarshal(Class<?> type, InputStream in) throws IOException {
            DataInputStream din = new DataInputStream(in);
            byte[] frame = new byte[din.readInt()];
            din.readFully(frame);
            try (ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(frame))) {
                return type.cast(oin.readObject());
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Object unmarshal(Class<?> type, InputStream in, String encoding) throws IOException {
            return unmarshal(type, in);
        }
    }
}
