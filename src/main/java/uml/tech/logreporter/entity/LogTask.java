/*
 * Callable that restores the caller's request attributes on the worker thread, then passes the log
 * request to the reporter service and returns its LogResult.
 */
package uml.tech.logreporter.entity;

import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import uml.tech.logreporter.service.IReporterService;

/**
 * call执行的类
 */
public class LogTask implements Callable<LogResult> {

    private Object original;
    private Object result;
    private String bizName;
    private SysLogAddReq sysLogAddReq;
    private IReporterService reporterService;
    private RequestAttributes attributes;

    public LogTask(Object original, Object result, String bizName, IReporterService reporterService, SysLogAddReq sysLogAddReq, RequestAttributes attributes) {
        this.original = original;
        this.result = result;
        this.bizName = bizName;
        this.reporterService = reporterService;
        this.sysLogAddReq = sysLogAddReq;
        this.attributes = attributes;
    }

    @Override
    public LogResult call() {
        // Attaches the captured request context to the executing thread, so the reporter sees the
        // original request's attributes.
        RequestContextHolder.setRequestAttributes(attributes);
        // 移交到上报服务中处理
        return reporterService.report(sysLogAddReq);
    }
}
