/*
 * Wraps the Spring ApplicationContext so that a failed bean lookup gives null instead of throwing,
 * which lets a caller try a name and then a type.
 */
package uml.tech.logreporter.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 从Spring容器中获取bean, 没有时返回null
 */
@Component
public class ContextBeanFactoryUtil {

    private final ApplicationContext applicationContext;

    public ContextBeanFactoryUtil(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** 按名称和类型获取bean */
    public <T> T getBean(String name, Class<T> type) {
        try {
            // Gives null when no bean has that name or the bean is not of the given type; Spring
            // throws a BeansException subclass in both cases.
            return applicationContext.getBean(name, type);
        } catch (BeansException e) {
            return null;
        }
    }

    /** 按类型获取bean */
    public <T> T getBean(Class<T> type) {
        try {
            // Also gives null when several beans match the type, because Spring then throws
            // NoUniqueBeanDefinitionException.
            return applicationContext.getBean(type);
        } catch (BeansException e) {
            return null;
        }
    }
}
