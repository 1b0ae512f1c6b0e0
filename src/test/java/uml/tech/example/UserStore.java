/*
 * Keeps users in a concurrent map, keyed by ids from a counter that starts at 1, and answers api
 * lookups for originals by parsing the primary value as a Long.
 */
package uml.tech.example;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

import uml.tech.logreporter.service.IGetOriginalService;

/**
 * 内存中的用户存储, 也作为api来源的原始数据服务
 */
@Component
public class UserStore implements IGetOriginalService {

    private final Map<Long, User> users = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    /** 保存新用户并分配id */
    public User save(User user) {
        // Overwrites any id the caller set, so saving the same User twice leaves it in the map
        // under two keys.
        user.setId(ids.incrementAndGet());
        users.put(user.getId(), user);
        return user;
    }

    /** 按id查找用户 */
    public User find(Long id) {
        return users.get(id);
    }

    @Override
    public Object getOriginal(String primaryValue) {
        // "7" finds user 7. A null value, or one that is not a decimal number, makes Long.valueOf
        // throw NumberFormatException.
        return find(Long.valueOf(primaryValue));
    }
}
