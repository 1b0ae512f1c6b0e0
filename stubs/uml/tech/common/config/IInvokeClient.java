// Stand-in for the maker's common Dapr invocation client, which can't be had here.
package uml.tech.common.config;

/**
 * Dapr服务调用客户端
 */
public interface IInvokeClient {

    /** 同步调用appId服务的methodName方法, 返回responseType类型的结果 */
    Object syncInvoke(String appId, String methodName, Object request, Class<?> responseType);
}
