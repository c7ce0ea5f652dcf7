package shz.orm.enums;

/**
 * Whether logically deleted rows are returned; DEFAULT defers to the global strategy.
 */
public enum LogicStrategy {
    /**
     * 默认, 用于指代全局策略
     */
    DEFAULT,
    /**
     * 输出逻辑删除值
     */
    TRUE,
    /**
     * 排除逻辑删除值
     */
    FALSE,
}
