/*
 * Sends a log request as a synchronous remote invocation to a fixed application id and path, and
 * casts the reply to LogResult.
 */
package uml.tech.logreporter.service.impl;

import org.springframework.stereotype.Service;

import uml.tech.common.config.IInvokeClient;
import uml.tech.logreporter.entity.LogResult;
import uml.tech.logreporter.entity.SysLogAddReq;
import uml.tech.logreporter.service.IReporterService;

/**
 * 日志上报
 */
@Service
public class ReportServiceImpl implements IReporterService {

    private final IInvokeClient invokeClient;

    private String appId = "dapr-service-syslog";

    private String report = "/syslog/saveSysLog";


    public ReportServiceImpl(IInvokeClient invokeClient) {
        this.invokeClient = invokeClient;
    }

    @Override
    public LogResult report(SysLogAddReq sysLogAddReq) {
        // syncInvoke is told to decode the reply as LogResult, and the cast relies on that
        // decoding.
        return (LogResult) invokeClient.syncInvoke(appId, report, sysLogAddReq, LogResult.class);
    }
}
