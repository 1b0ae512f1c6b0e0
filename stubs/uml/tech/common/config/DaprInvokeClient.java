// Stand-in for the maker's common library: a Dapr client that calls the sidecar's service-invocation HTTP API.
package uml.tech.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 通过Dapr sidecar的HTTP接口调用服务
 */
@Component
public class DaprInvokeClient implements IInvokeClient {

    private final RestTemplate restTemplate = new RestTemplate();

    private final int port;

    public DaprInvokeClient(@Value("${dapr.http.port:3500}") int port) {
        this.port = port;
    }

    @Override
    public Object syncInvoke(String appId, String methodName, Object request, Class<?> responseType) {
        String method = methodName.startsWith("/") ? methodName.substring(1) : methodName;
        return restTemplate.postForObject("http://localhost:{port}/v1.0/invoke/{appId}/method/" + method,
                request, responseType, port, appId);
    }
}
