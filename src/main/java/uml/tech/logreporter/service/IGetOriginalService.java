package uml.tech.logreporter.service;

/**
 * 按主键获取原始数据, 由使用方实现
 */
public interface IGetOriginalService {

    /** 按主键值获取数据 */
    Object getOriginal(String primaryValue);
}
