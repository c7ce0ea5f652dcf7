/*
 * Empty marker interface extended or implemented by every parameter type in this package.
 */
package shz.orm.param;

public interface OrmParam {
}
