/*
 * Exposes the OrmService subtype that an implementing class works through.
 */
package shz.orm;

public interface OrmServiceWrapper<T extends OrmService> {
    T getService();
}
