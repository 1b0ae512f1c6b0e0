/*
 * Plain bean for the example user: Jackson binds request bodies to it, UserStore assigns its id,
 * and BeanUtil.findPrimaryValue reads the private id field by reflection.
 */
package uml.tech.example;

/**
 * 示例用户
 */
public class User {

    private Long id;
    private String name;
    private Integer age;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }
}
