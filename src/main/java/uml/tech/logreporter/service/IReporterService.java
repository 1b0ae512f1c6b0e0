package uml.tech.logreporter.service;

import uml.tech.logreporter.entity.LogResult;
import uml.tech.logreporter.entity.SysLogAddReq;

/**
 * 日志上报服务
 */
public interface IReporterService {

    /** 上报一条日志 */
    LogResult report(SysLogAddReq sysLogAddReq);
}
