/*
 * Implementers expose their id and choose their own RecordInfo: one for inserts, a list for
 * selects.
 */
package shz.orm.entity;

import java.util.List;

import shz.orm.RecordInfo;

/**
 * 记录实体,由实体自身决定写入和查询的服务与表
 */
public interface RecordEntity {
    Long getId();

    void setId(Long id);

    /**
     * 插入时的服务与表
     */
    RecordInfo forInsert();

    /**
     * 查询时的服务与表
     */
    List<RecordInfo> forSelect();
}
