package shz.orm.enums;

/**
 * 排序方式枚举
 */
public enum OrderType {
    /**
     * 升序
     */
    ASC,
    /**
     * 降序
     */
    DESC
}
