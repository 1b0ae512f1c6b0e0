/*
 * Wraps every method annotated with LogAop. It reads an original object and a result object from
 * the sources the annotation names: an annotated argument, the method's return value, or a lookup
 * service. From these and the request it builds a SysLogAddReq holding function, type, time,
 * client IP, device and a formatted remark, then hands it to the process service and waits for the
 * report to finish. Failures while logging are printed and dropped so the wrapped call goes on,
 * except a failure of the body itself when it ran as a returnValue source. The body is proceeded
 * once per call, and its value is what the advice returns.
 */
package uml.tech.logreporter.aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import uml.tech.logreporter.annotation.LogAop;
import uml.tech.logreporter.annotation.LogOriginalParam;
import uml.tech.logreporter.annotation.LogResultParam;
import uml.tech.logreporter.constants.SourceTypeEnum;
import uml.tech.logreporter.entity.LogResult;
import uml.tech.logreporter.entity.SysLogAddReq;
import uml.tech.logreporter.service.IGetOriginalService;
import uml.tech.logreporter.service.IProcessService;
import uml.tech.logreporter.util.BeanUtil;
import uml.tech.logreporter.util.ContextBeanFactoryUtil;

/**
 * 日志切面, 目前所有日志相同处理方式, 相同日志实体.
 */
@Aspect
@Component
public class LogAspect {
    private Logger logger = LoggerFactory.getLogger(LogAspect.class);

    /**
     * Resolves the lookup service beans named in the annotation, by bean name or by type.
     */
    private final ContextBeanFactoryUtil contextBeanFactoryUtil;

    /**
     * Runs each report and hands back a Future that reportLog waits on.
     */
    private IProcessService processService;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, formatting opTime
     * as year-month-day hour:minute:second.
     */
    private ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    public LogAspect(ContextBeanFactoryUtil contextBeanFactoryUtil, IProcessService processService) {
        this.contextBeanFactoryUtil = contextBeanFactoryUtil;
        this.processService = processService;
    }

    /**
     * argNames binds the matched annotation instance to logAop, so the advice reads that method's
     * own settings.
     */
    @Around(value = "@annotation(logAop)",
            argNames = "proceedingJoinPoint,logAop"
    )
    public Object around(ProceedingJoinPoint proceedingJoinPoint, LogAop logAop) throws Throwable {
        // 如果result是param或returnValue, 直接在方法体中拿, 如果result是api, 需要通过{LogAop}.beanName或beanType对应的服务获取
        SourceTypeEnum resultType = logAop.resultType();
        SourceTypeEnum originalType = logAop.originalType();

        // Two equal sources other than none or param would fetch the same data twice, and two
        // returnValue sources would run the body twice, so such a pair skips logging and only runs
        // the body.
        if (resultType != SourceTypeEnum.none && resultType != SourceTypeEnum.param && resultType == originalType) {
            logger.error("log {} {} source original and result is same one !", proceedingJoinPoint.getClass().getName(), proceedingJoinPoint.getSignature().getName());
            // 跳过这次日志操作
            return process(proceedingJoinPoint);
        }

        // 存储当前原始数据对象
        Object original = null;
        // 存储当前结果数据对象
        Object result = null;

        // Any failure while building or reporting the log is printed and dropped, so logging never
        // stops the call. With a returnValue source, the body itself runs inside this block, and
        // its failure goes to the caller. reading is the source being read when a failure comes.
        SourceTypeEnum reading = originalType;
        try {
            // 操作后的对象, original:原始数据, result:换成后数据
            original = getOriginalInstance(proceedingJoinPoint, originalType, logAop);
            reading = resultType;
            result = getResultInstance(proceedingJoinPoint, resultType, logAop);
            // Null marks both reads as done, so a later failure is neither rethrown nor causes the
            // body to run again at the end.
            reading = null;

            // 组织存放参数
            String functionName = logAop.functionName();
            String type = logAop.type();
            String[] fields = logAop.fields();
            String message = logAop.message();
            SysLogAddReq sysLogAddReq = new SysLogAddReq();
            sysLogAddReq.setOpFunction(functionName);
            sysLogAddReq.setOpType(type);
            sysLogAddReq.setOpTime(simpleDateFormat.get().format(new Date()));

            // 获取用户端IP地址和设备
            RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
            // Outside a web request the holder has no attributes, casting null gives null, and IP
            // and device stay unset.
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) attributes;
            if(requestAttributes != null) {
                HttpServletRequest request = requestAttributes.getRequest();
                // getHeader gives null when the header is absent, so opIp stays null unless the
                // request carries x-real-ip.
                sysLogAddReq.setOpIp(request.getHeader("x-real-ip"));
				sysLogAddReq.setOpDevice(request.getHeader("op-device"));
			}

            // 组织message内容
            message = formatMessage(original, result, fields, message);
            sysLogAddReq.setRemark(message);
            // reportLog waits on the report's Future, so the advised method does not return until
            // reporting ends; anything thrown there stops here.
            try {
                // 上报日志
                reportLog(logAop.bizName(), original, result, sysLogAddReq, attributes);
            } catch (Throwable throwable) {
                // 上报日志异常不中断程序
            }
        } catch (Throwable throwable) {
            if (reading == SourceTypeEnum.returnValue) {
                throw throwable;
            }
            throwable.printStackTrace();
        }

        // 方法体只执行一次, 已作为返回值取得时直接返回
        Object resultVal;
        // The check above ensures at most one source is returnValue, so proceed has run at most
        // once by now, and its value is returned here. If reading the original failed first, the
        // body has not run yet and runs now.
        if (originalType == SourceTypeEnum.returnValue) {
            // original already holds the body's return value; if the body had thrown, the rethrow
            // above ended the call before this point.
            resultVal = original;
        } else if (resultType == SourceTypeEnum.returnValue) {
            resultVal = reading == originalType ? process(proceedingJoinPoint) : result;
        } else {
            resultVal = process(proceedingJoinPoint);
        }
        return resultVal;
    }

    /**
     * 获取original实例
     * @param proceedingJoinPoint
     * @param originalType
     * @param logAop
     * @return
     * @throws Throwable
     */
    private Object getOriginalInstance(ProceedingJoinPoint proceedingJoinPoint, SourceTypeEnum originalType, LogAop logAop) throws Throwable {
        // 获取前：原始数值[param直接在方法体中获取, 同结果获取], [api通过api服务获取:beanName优先, beanType次之]
        if (originalType == SourceTypeEnum.param) {
            // The advice matches only annotated methods, so the signature is always a
            // MethodSignature.
            MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
            // 获取数组中对应参数{LogOriginalParam}的实例
            return findParam(proceedingJoinPoint.getArgs(), signature.getMethod().getParameterAnnotations(), LogOriginalParam.class);
        } else if (originalType == SourceTypeEnum.returnValue) {
            // 执行方法体, 以返回值作为原始数据
            return process(proceedingJoinPoint);
        } else if (originalType == SourceTypeEnum.api) {
            // 获取到对应BeanName的执行类
            IGetOriginalService originalService = getServiceBean(logAop);
            // With no service bean found, original stays null and the remark falls back to result
            // fields.
            if (originalService != null) {
                MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
                Object originalArgValue = findParam(proceedingJoinPoint.getArgs(), signature.getMethod().getParameterAnnotations(), LogOriginalParam.class);
                // The annotated argument is reduced to a key string, and the service loads the
                // stored object by that key.
                String primaryValue = BeanUtil.findPrimaryValue(originalArgValue);
                return originalService.getOriginal(primaryValue);
            }
        }
        return null;
    }

    /**
     * 获取result实例
     * @param proceedingJoinPoint
     * @param sourceTypeEnum
     * @param logAop
     * @return
     */
    private Object getResultInstance(ProceedingJoinPoint proceedingJoinPoint,SourceTypeEnum sourceTypeEnum, LogAop logAop) throws Throwable {
        // Same dispatch as getOriginalInstance but keyed on LogResultParam; the api branch also
        // calls getOriginal, fetching the result by the result argument's key.
        if (sourceTypeEnum == SourceTypeEnum.param) {
            MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
            // 获取数组中对应参数{LogResultParam}的实例
            return findParam(proceedingJoinPoint.getArgs(), signature.getMethod().getParameterAnnotations(), LogResultParam.class);
        } else if (sourceTypeEnum == SourceTypeEnum.returnValue) {
            return process(proceedingJoinPoint);
        } else if (sourceTypeEnum == SourceTypeEnum.api) {
            // 获取到对应BeanName的执行类
            IGetOriginalService originalService = getServiceBean(logAop);
            if (originalService != null) {
                MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
                Object resultArgValue = findParam(proceedingJoinPoint.getArgs(), signature.getMethod().getParameterAnnotations(), LogResultParam.class);
                String primaryValue = BeanUtil.findPrimaryValue(resultArgValue);
                return originalService.getOriginal(primaryValue);
            }
        }
        return null;
    }

    /**
     * 执行方法体, proceed: 推进, 代理
     * @param proceedingJoinPoint
     * @return
     * @throws Throwable
     */
    private Object process(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Proceeds with the call's own arguments; each call runs the target body once more.
        return proceedingJoinPoint.proceed();
    }

    /**
     * 方法参数查找, 在数组参数中, 参数注解获取指定注解参数的实例
     * @param paramValues 参数数组
     * @param paramAnnotations 参数个数的注解数组
     * @param annotationClazz
     * @param <T>
     * @return
     */
    private <T extends Annotation>  Object findParam(Object[] paramValues, Annotation[][] paramAnnotations, Class<T> annotationClazz) {
        // No argument array means no parameter can match.
        if (paramValues == null) {
            return null;
        }
        // Returns the first non-null argument whose parameter carries the annotation; a null
        // argument is skipped even when annotated. Example: args (null, dto) with the annotation
        // on the second parameter gives dto.
        for (int i = 0; i < paramValues.length; i++) {
            Object param = paramValues[i];
            if (param != null) {
                // getParameterAnnotations is indexed by parameter position, in step with the
                // argument array.
                Annotation[] annos =  paramAnnotations[i];
                for (int j = 0; j < annos.length; j++) {
                    // The type must be equal, so an annotation that only carries annotationClazz
                    // as a meta-annotation does not count.
                    if (annos[j].annotationType() == annotationClazz) {
                        return param;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取原始数据服务实例
     * @param logAop
     * @return
     */
    private IGetOriginalService getServiceBean(LogAop logAop) {
        IGetOriginalService getOriginalService = null;
        // A non-blank beanName is tried first.
        if (StringUtils.hasText(logAop.beanName())) {
            getOriginalService = contextBeanFactoryUtil.getBean(logAop.beanName(), IGetOriginalService.class);
        }
        // Falls back to lookup by beanType when no name is set or the name lookup gave null.
        if (getOriginalService == null) {
            getOriginalService = contextBeanFactoryUtil.getBean(logAop.beanType());
        }
        return getOriginalService;
    }

    /**
     * 日志上报
     * @param bizName 业务名
     * @param original 原始数据实例
     * @param result 结果数据实例
     * @param sysLogAddReq 日志请求参数
     */
    private void reportLog(String bizName, Object original, Object result, SysLogAddReq sysLogAddReq, RequestAttributes attributes) {
        Future<LogResult> resultFuture = processService.process(bizName, original, result, sysLogAddReq, attributes);
        try {
            // 等待上报结果
            LogResult logResult = resultFuture.get();
            System.out.println("log result --" + logResult.getStatus());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * 格式化内容
     * @param original
     * @param result
     * @param fields
     * @param message
     */
    private String formatMessage(Object original, Object result, String[] fields, String message) {
        try {
            // 优先从original中取, 如果为空, 则从result中取
            Object o = original == null ? result : original;
            // With no fields, or neither object present, the template is returned unformatted.
            if (fields == null || o == null) {
                return message;
            }
            List<String> values = new ArrayList<>();
            // Values are collected in fields order, one per matching class field, so a name that
            // is not found adds nothing and later values shift into earlier %s slots.
            for (String field : fields) {
                // 通过反射取得字段对应实例
                List<Field> classFields = BeanUtil.getClassFields(o.getClass());
                for (Field classField : classFields) {
                    if (classField.getName().equals(field)) {
                        // Allows reading private fields by reflection.
                        classField.setAccessible(true);
                        Object value = classField.get(o);
                        // A null field value becomes an empty string rather than the text "null".
                        if (value == null) {
                            values.add("");
                        } else {
                            values.add(String.valueOf(value));
                        }
                    }
                }
            }
            String[] params = values.toArray(new String[0]);
            // 将字段的值注入关联字段
            message = String.format(message, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
}
