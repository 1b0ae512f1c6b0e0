/*
 * Carries the status number parsed from the log service's reply, such as 200 when an entry was
 * saved.
 */
package uml.tech.logreporter.entity;

/**
 * 日志服务返回结果
 */
public class LogResult {

    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
