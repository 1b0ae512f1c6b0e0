/*
 * Reflection helpers that find a primary key. getClassFields gathers the declared fields up the
 * class chain. findPrimaryValue returns strings and numbers as they are and otherwise reads an id
 * field found among those fields.
 */
package uml.tech.logreporter.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 反射工具
 */
public class BeanUtil {

    /**
     * 获取类及其父类声明的全部字段
     * @param clazz
     * @return
     */
    public static List<Field> getClassFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks from the given class up to Object, subclass fields first, so a field named id in a
        // subclass is seen before one in its superclass.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * 获取主键值: 字符串或数字本身, 否则取对象的id字段
     * @param value
     * @return
     */
    public static String findPrimaryValue(Object value) throws IllegalAccessException {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Number) {
            return String.valueOf(value);
        }
        // Example: for an anonymous subclass of User with id 5, the subclass declares no id, so
        // the walk reaches User and the result is "5". A plain Object has no id field and gives
        // null.
        for (Field field : getClassFields(value.getClass())) {
            if (field.getName().equals("id")) {
                // Needed because an id field may be private, and field.get would then throw
                // IllegalAccessException.
                field.setAccessible(true);
                Object id = field.get(value);
                return id == null ? null : String.valueOf(id);
            }
        }
        return null;
    }
}
