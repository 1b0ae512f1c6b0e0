/*
 * Hands each log entry to a cached thread pool so that reporting runs off the caller's thread.
 * Spring passes the reporter to the constructor. process packs the reporter and the data into a
 * LogTask, submits it and returns its Future at once, so the caller decides whether to wait for
 * the LogResult.
 */
package uml.tech.logreporter.service.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;

import uml.tech.logreporter.entity.LogResult;
import uml.tech.logreporter.entity.LogTask;
import uml.tech.logreporter.entity.SysLogAddReq;
import uml.tech.logreporter.service.IProcessService;
import uml.tech.logreporter.service.IReporterService;

/**
 * 日志处理, 提交到线程池执行
 */
@Service
public class ProcessServiceImpl implements IProcessService {

    private final IReporterService reporterService;

    /**
     * A cached pool starts a new thread whenever none is idle and reuses idle ones, so the number
     * of threads has no bound.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public ProcessServiceImpl(IReporterService reporterService) {
        this.reporterService = reporterService;
    }

    @Override
    public Future<LogResult> process(String bizName, Object original, Object result, SysLogAddReq sysLogAddReq, RequestAttributes attributes) {
        // The request attributes are passed in explicitly because Spring binds them to the calling
        // thread; without them, a pool thread could not read the request's headers.
        return executorService.submit(new LogTask(original, result, bizName, reporterService, sysLogAddReq, attributes));
    }
}
