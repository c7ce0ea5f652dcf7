package shz.orm.enums;

/**
 * 验证密级
 */
public enum ValueStrategy {
    /**
     * 默认, 用于指代全局策略
     */
    DEFAULT,
    /**
     * 忽略为NULL
     */
    NOT_NULL,
    /**
     * 忽略为EMPTY
     */
    NOT_EMPTY,
    /**
     * 忽略为BLANK
     */
    NOT_BLANK
}
