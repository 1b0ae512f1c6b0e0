/*
 * Exposes three REST endpoints over the in-memory UserStore. Each is annotated with LogAop and
 * takes its logged data from a different source: the request body for add, the return value for
 * get, and a lookup of the path id through the userStore bean for rename. In each annotation,
 * fields lists the User properties whose values fill the message, in order.
 */
package uml.tech.example;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import uml.tech.logreporter.annotation.LogAop;
import uml.tech.logreporter.annotation.LogOriginalParam;
import uml.tech.logreporter.annotation.LogResultParam;
import uml.tech.logreporter.constants.SourceTypeEnum;

/**
 * 示例接口, 分别使用param, returnValue, api三种来源
 */
@RestController
public class UserController {

    private final UserStore userStore;

    public UserController(UserStore userStore) {
        this.userStore = userStore;
    }

    /** 新增用户, 结果取自参数 */
    @LogAop(bizName = "user", functionName = "addUser", type = "add", resultType = SourceTypeEnum.param,
            fields = {"name", "age"}, message = "added %s aged %s")
    @PostMapping("/users")
    public User add(@LogResultParam @RequestBody User user) {
        // save sets the id on the same object it returns, so the response carries the new id.
        return userStore.save(user);
    }

    /** 查询用户, 原始数据取自返回值 */
    @LogAop(bizName = "user", functionName = "getUser", type = "query", originalType = SourceTypeEnum.returnValue,
            fields = {"name"}, message = "read %s")
    @GetMapping("/users/{id}")
    public User get(@PathVariable Long id) {
        // Gives null for an unknown id, because the store's map lookup does.
        return userStore.find(id);
    }

    /** 修改用户名, 原始数据由userStore按id获取 */
    @LogAop(bizName = "user", functionName = "renameUser", type = "update", originalType = SourceTypeEnum.api,
            beanName = "userStore", resultType = SourceTypeEnum.param, fields = {"name"}, message = "renamed %s")
    @PutMapping("/users/{id}")
    public User rename(@LogOriginalParam @PathVariable Long id, @LogResultParam @RequestParam String name) {
        // Changes the stored object in place and never saves it again. The api lookup returns this
        // same object, so the original's name has to be read before this line, which the test
        // expecting "renamed Bob" checks.
        User user = userStore.find(id);
        user.setName(name);
        return user;
    }
}
