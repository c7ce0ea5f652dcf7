// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.model;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

import shz.core.ToList;

/**
 * A page: its number from 1, its size, the total row count and the page's rows.
 */
public class PageInfo<T> {
    private int pageNum;
    private int pageSize;
    private int total;
    private List<T> data = Collections.emptyList();

    public static <T> PageInfo<T> of(int pageNum, int pageSize) {
        PageInfo<T> pageInfo = new PageInfo<>();
        pageInfo.pageNum = pageNum;
        pageInfo.pageSize = pageSize;
        return pageInfo;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * Brings pageNum back into the pages that total allows; the first page when total is 0.
     */
    public void reset() {
        int pages = pageSize <= 0 ? 0 : (total + pageSize - 1) / pageSize;
        if (pageNum > pages) pageNum = pages;
        if (pageNum < 1) pageNum = 1;
    }

    /**
     * Pages the rows that source pushes: the total from counter, this page's rows chosen by
     * comparator among those passing filter, then each loaded again by its id.
     */
    public void page(Consumer<Consumer<T>> source, Predicate<T> filter, ToIntFunction<Predicate<T>> counter, Function<T, ?> idGetter,
                     Function<Object, T> loader, ToIntBiFunction<T, T> comparator, boolean concurrent) {
        total = counter.applyAsInt(filter);
        reset();
        if (total == 0 || pageSize <= 0) {
            data = Collections.emptyList();
            return;
        }
        int offset = (pageNum - 1) * pageSize;
        List<T> rows = ToList.topN(source, offset + pageSize, filter, comparator, concurrent);
        if (rows.size() <= offset) {
            data = Collections.emptyList();
            return;
        }
        data = ToList.explicitCollect(rows.subList(offset, rows.size()).stream().map(idGetter).map(loader), rows.size() - offset);
    }
}
