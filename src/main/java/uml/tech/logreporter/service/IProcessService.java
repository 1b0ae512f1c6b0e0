package uml.tech.logreporter.service;

import java.util.concurrent.Future;

import org.springframework.web.context.request.RequestAttributes;

import uml.tech.logreporter.entity.LogResult;
import uml.tech.logreporter.entity.SysLogAddReq;

/**
 * 日志处理服务, 在工作线程中上报
 */
public interface IProcessService {

    /** 提交日志上报任务 */
    Future<LogResult> process(String bizName, Object original, Object result, SysLogAddReq sysLogAddReq, RequestAttributes attributes);
}
