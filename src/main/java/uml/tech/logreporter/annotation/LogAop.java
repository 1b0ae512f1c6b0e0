package uml.tech.logreporter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import uml.tech.logreporter.constants.SourceTypeEnum;
import uml.tech.logreporter.service.IGetOriginalService;

/**
 * 标记需要记录日志的方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LogAop {

    /** 业务名 */
    String bizName() default "";

    /** 功能名 */
    String functionName() default "";

    /** 操作类型 */
    String type() default "";

    /** 日志内容格式, 由fields的值填充 */
    String message() default "";

    /** 填充message的字段名 */
    String[] fields() default {};

    /** 原始数据来源 */
    SourceTypeEnum originalType() default SourceTypeEnum.none;

    /** 结果数据来源 */
    SourceTypeEnum resultType() default SourceTypeEnum.none;

    /** api来源的服务bean名 */
    String beanName() default "";

    /** api来源的服务类型, beanName找不到时使用 */
    Class<? extends IGetOriginalService> beanType() default IGetOriginalService.class;
}
