package shz.orm.enums;

/**
 * 查询语句连接符枚举
 */
public enum Condition {
    /**
     * 默认, 用于指代全局策略
     */
    DEFAULT,
    /**
     * Equal 等于
     */
    EQ,
    /**
     * Greater Equal 大于等于
     */
    GE,
    /**
     * Greater Than 大于
     */
    GT,
    /**
     * Less Equal 小于等于
     */
    LE,
    /**
     * Less Than 小于
     */
    LT,
    /**
     * 介于 AND 之间
     */
    BETWEEN,
    /**
     * 在 IN 之内
     */
    IN,
    /**
     * 模糊查询 %value%
     */
    LIKE,
    /**
     * 左边模糊匹配 %value
     */
    LIKE_LEFT,
    /**
     * 右边模糊匹配 value%
     */
    LIKE_RIGHT,
}
