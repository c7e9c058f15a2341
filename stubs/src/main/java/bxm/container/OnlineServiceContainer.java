// Stand-in for the framework's online container (a host server): a JDK HttpServer on 127.0.0.1 with a
// service path that answers header, body and "ZZ" for the transaction codes it serves (an error header with a
// message for any other code), and an on-demand path that reports a batch with a job id as EXECUTING.
package bxm.container;

import bxm.dft.context.DefaultMessage;
import bxm.dft.context.DefaultSystemHeader;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnlineServiceContainer {

    private static final byte[] TERMINAL_BYTES = "ZZ".getBytes(StandardCharsets.US_ASCII);

    private final IBxmMarshaller marshaller = BxmMarshallerFactory.newInstance()
        .getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);

    private final List<String> trxCds;

    private final HttpServer server;

    /** Starts on a free loopback port, serving the given transaction codes. */
    public OnlineServiceContainer(String... trxCds) throws IOException {
        this.trxCds = Arrays.asList(trxCds);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service", this::service);
        server.createContext("/ondemand", this::onDemand);
        server.start();
    }

    /** Serves the transaction codes given as arguments until the process is ended. */
    public static void main(String[] args) throws IOException {
        OnlineServiceContainer container = new OnlineServiceContainer(args);
        System.out.println("service URL (type 2): " + container.getUrl("/service"));
        System.out.println("on-demand URL (type 1): " + container.getUrl("/ondemand"));
    }

    /** The URL of a path of this container, e.g. "/service". */
    public String getUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void service(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        DefaultSystemHeader header = (DefaultSystemHeader) marshaller.unmarshal(DefaultSystemHeader.class, in);
        Object body = marshaller.unmarshal(Object.class, in);
        in.readNBytes(TERMINAL_BYTES.length);
        if (trxCds.contains(header.getTrxCd())) {
            header.setResCd("0");
        } else {
            header.setResCd("1");
            header.setMsgs(Collections.singletonList(new DefaultMessage("unknown transaction code " + header.getTrxCd(),
                Collections.singletonList("served codes: " + trxCds))));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        marshaller.marshal(header, answer, null);
        marshaller.marshal(body, answer, null);
        answer.write(TERMINAL_BYTES);
        send(exchange, answer.toByteArray());
    }

    private void onDemand(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean hasJobId = request.matches("(?s).*jobId=[^\\s].*");
        send(exchange, (hasJobId ? OnDemandStatus.EXECUTING : OnDemandStatus.NOT_EXECUTED).name()
            .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
