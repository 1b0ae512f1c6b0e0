package uml.tech.logreporter.constants;

/**
 * 数据来源: 无, 方法参数, 方法返回值, api服务
 */
public enum SourceTypeEnum {
    none, param, returnValue, api
}
