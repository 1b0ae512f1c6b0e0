/*
 * Boots the example application and scans all of uml.tech, so the log reporter's components and
 * the example's components share one context.
 */
package uml.tech.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用, 扫描uml.tech以启用日志切面
 */
@SpringBootApplication(scanBasePackages = "uml.tech")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
