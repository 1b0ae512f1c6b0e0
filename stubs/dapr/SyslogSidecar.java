// Stand-in for the Dapr sidecar with dapr-service-syslog behind it, which can't be had here.
package dapr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 日志服务替身: 保存上报的日志并打印
 */
public class SyslogSidecar {

    private static final String SAVE_PATH = "/v1.0/invoke/dapr-service-syslog/method/syslog/saveSysLog";

    private final HttpServer server;

    private final List<String> saved = new CopyOnWriteArrayList<>();

    private SyslogSidecar(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** 在指定端口启动, 0为任意空闲端口 */
    public static SyslogSidecar start(int port) throws IOException {
        return new SyslogSidecar(port);
    }

    public static void main(String[] args) throws IOException {
        String port = System.getenv("DAPR_HTTP_PORT");
        SyslogSidecar sidecar = start(port == null ? 3500 : Integer.parseInt(port));
        System.out.println("syslog sidecar on port " + sidecar.getPort());
    }

    /** 实际监听端口 */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** 已保存的日志 */
    public List<String> getSaved() {
        return saved;
    }

    /** 停止服务 */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        int code = 200;
        String answer = "{\"status\":200}";
        // Here only a POST to the saveSysLog path gets an answer, and everything else gets 404; a
        // real Dapr sidecar also routes invocations to other apps and methods and serves its other
        // APIs.
        if (!"POST".equals(exchange.getRequestMethod()) || !SAVE_PATH.equals(exchange.getRequestURI().getPath())) {
            code = 404;
            answer = "{\"status\":404}";
        } else if (body.isEmpty()) {
            answer = "{\"status\":400}";
        } else {
            saved.add(body);
            System.out.println(body.replaceAll("\\s*\\n\\s*", " "));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
