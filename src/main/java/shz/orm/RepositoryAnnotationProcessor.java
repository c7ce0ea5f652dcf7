/*
 * Rewrites, at compile time, the syntax tree of every Repository type so that its method
 * parameters carry binding annotations. Methods annotated with Query, Update or Delete count as
 * SQL methods, and their parameters get Param(name). The parameters of other methods get a Where
 * that names the parameter and adds an IN condition for collections and object arrays or a BETWEEN
 * condition for Tuple2. An existing Param is kept as written, and an existing Where only gains a
 * missing value or condition. Annotation types are matched by comparing the resolved type's string
 * with the class's type name.
 */
package shz.orm;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.core.AccessibleHelp;
import shz.core.model.PageInfo;
import shz.core.structure.limiter.LongLimiter;
import shz.core.tuple.Tuple2;
import shz.orm.annotation.Delete;
import shz.orm.annotation.Param;
import shz.orm.annotation.Query;
import shz.orm.annotation.Repository;
import shz.orm.annotation.Update;
import shz.orm.annotation.Where;
import shz.orm.enums.Condition;
import shz.orm.param.OrmParam;

/**
 * @description repository 注解处理器
 */
public final class RepositoryAnnotationProcessor extends BaseAnnotationProcessor {

    /**
     * When the round reports an error or is the last round, it only prints a NOTE and leaves every
     * tree untouched. Otherwise it translates the tree of each Repository element in place. It
     * returns false, so Repository stays open to other processors.
     */
    @SuppressWarnings("all")
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:processingOver");
        } else {
            for (Element element : roundEnv.getElementsAnnotatedWith(Repository.class)) {
                JCTree tree = javacTrees.getTree(element);
                // visitMethodDef runs once for each method declaration in the tree, then hands
                // over to the default traversal at its end.
                tree.accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        boolean sql = false;
                        // A single Query, Update or Delete annotation marks the method as SQL and
                        // ends the scan. Annotations without a resolved type are skipped.
                        if (jcMethodDecl.mods != null && jcMethodDecl.mods.annotations != null) {
                            for (JCTree.JCAnnotation annotation : jcMethodDecl.mods.annotations) {
                                if (annotation.annotationType == null) {
                                    continue;
                                }
                                final String s = annotation.annotationType.type.toString();
                                if (Query.class.getTypeName().equals(s) || Update.class.getTypeName().equals(s) || Delete.class.getTypeName().equals(s)) {
                                    sql = true;
                                    break;
                                }
                            }
                        }
                        for (JCTree.JCVariableDecl param : jcMethodDecl.params) {
                            // cls is null when the parameter type cannot be mapped to a Class, and
                            // such a parameter is treated as neither IN nor BETWEEN.
                            final Class<?> cls = methodHelp.cls(param.vartype.type);
                            // Paging, limiter and OrmParam arguments are passed through with no
                            // binding annotation.
                            if (cls != null && (PageInfo.class.isAssignableFrom(cls) ||
                                    LongLimiter.class.isAssignableFrom(cls) ||
                                    OrmParam.class.isAssignableFrom(cls))) {
                                continue;
                            }
                            boolean isIn = false;
                            boolean isBetween = false;
                            if (cls != null) {
                                // Object[] accepts any reference array, so List<Long> ids and
                                // String[] names both become IN, while int[] does not. A Tuple2
                                // becomes BETWEEN only when it was not already classed as IN, so
                                // the two flags are never both set.
                                isIn = Collection.class.isAssignableFrom(cls) || Object[].class.isAssignableFrom(cls);
                                if (!isIn) {
                                    isBetween = Tuple2.class.isAssignableFrom(cls);
                                }
                            }
                            if (param.mods == null) {
                                continue;
                            }
                            // On a bare parameter, an SQL method always gets Param. Otherwise
                            // addWhere may return null, and then the parameter stays unannotated.
                            if (param.mods.annotations == null || param.mods.annotations.length() == 0) {
                                JCTree.JCAnnotation annotation;
                                if (sql) {
                                    annotation = addParam(param);
                                    param.mods.annotations = List.of(annotation);
                                } else {
                                    annotation = addWhere(param, cls, isBetween, isIn);
                                    if (annotation != null) {
                                        param.mods.annotations = List.of(annotation);
                                    }
                                }
                                continue;
                            }
                            // Only the binding annotation for this method kind is looked for:
                            // Param on SQL methods and Where on the rest. Other annotations are
                            // ignored here.
                            JCTree.JCAnnotation at = null;
                            for (JCTree.JCAnnotation ann : param.mods.annotations) {
                                if (ann.annotationType == null) {
                                    continue;
                                }
                                final String s = ann.annotationType.type.toString();
                                if (sql) {
                                    if (Param.class.getTypeName().equals(s)) {
                                        at = ann;
                                        break;
                                    }
                                } else {
                                    if (Where.class.getTypeName().equals(s)) {
                                        at = ann;
                                        break;
                                    }
                                }
                            }
                            // When the binding annotation is missing, the generated one is
                            // appended after the existing annotations. For example, @NotNull Long
                            // id on a non-SQL method ends with both @NotNull and a Where naming
                            // id.
                            if (at == null) {
                                ListBuffer<JCTree.JCAnnotation> annotations = new ListBuffer<>();
                                annotations.appendList(param.mods.annotations);
                                if (sql) {
                                    annotations.append(addParam(param));
                                } else {
                                    final JCTree.JCAnnotation annotation = addWhere(param, cls, isBetween, isIn);
                                    if (annotation != null) {
                                        annotations.append(annotation);
                                    }
                                }
                                param.mods.annotations = annotations.toList();
                                continue;
                            }
                            // A Param that is already present is never altered.
                            if (sql) {
                                continue;
                            }
                            // An empty Where is filled the same way addWhere would fill it.
                            // isCommon is checked first and gets only the value. When neither flag
                            // is set, the empty argument list is left as is.
                            if (at.args == null || at.args.length() == 0) {
                                if (AccessibleHelp.isCommon(cls)) {
                                    at.args = List.of(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString())));
                                } else {
                                    if (isBetween) {
                                        at.args = List.of(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString())),
                                                treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select(Condition.class.getTypeName() + ".BETWEEN")));
                                    } else if (isIn) {
                                        at.args = List.of(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString())),
                                                treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select(Condition.class.getTypeName() + ".IN")));
                                    }
                                }
                                continue;
                            }
                            boolean fieldNameExist = false;
                            boolean conditionExist = false;
                            // Matched against the whole argument: only "id" or value = "id"
                            // counts as a field name.
                            final Pattern columnPattern = Pattern.compile("(?:value\\s*=\\s*)?\"?[\\w._]+\"?");
                            // find rather than matches, so condition = Condition.LIKE is detected
                            // wherever it appears in the argument's text.
                            final Pattern conditionPattern = Pattern.compile("condition\\s*=\\s*[\\w._]+");
                            // The loop stops as soon as both a field name and a condition have
                            // been seen.
                            for (JCTree.JCExpression arg : at.args) {
                                final String s = arg.toString();
                                if (!fieldNameExist) {
                                    final Matcher matcher = columnPattern.matcher(s);
                                    fieldNameExist = matcher.matches();
                                }
                                if (!conditionExist) {
                                    final Matcher matcher = conditionPattern.matcher(s);
                                    conditionExist = matcher.find();
                                }
                                if (fieldNameExist && conditionExist) {
                                    break;
                                }
                            }
                            // The existing arguments are kept and only the missing ones are
                            // appended. For example, @Where(condition = Condition.LIKE) on name
                            // gains value "name", and @Where(value = "user_id") on List ids gains
                            // condition IN.
                            ListBuffer<JCTree.JCExpression> args = new ListBuffer<>();
                            args.appendList(at.args);
                            if (!fieldNameExist) {
                                args.append(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString())));
                            }
                            // A missing condition is supplied only for BETWEEN or IN parameters,
                            // and since the two flags exclude each other, at most one is added.
                            if (!conditionExist) {
                                if (isBetween) {
                                    args.append(treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select(Condition.class.getTypeName() + ".BETWEEN")));
                                }
                                if (isIn) {
                                    args.append(treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select(Condition.class.getTypeName() + ".IN")));
                                }
                            }
                            at.args = args.toList();
                        }
                        // Continues the default traversal of this method's subtree after its
                        // parameters have been rewritten.
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        return false;
    }

    /**
     * Builds a positional Param whose argument is the parameter's own name, so a parameter userId
     * gets Param("userId").
     */
    private JCTree.JCAnnotation addParam(JCTree.JCVariableDecl param) {
        return treeMaker.Annotation(methodHelp.select(Param.class.getTypeName()), List.of(treeMaker.Literal(param.name.toString())));
    }

    /**
     * Returns null for a type that is neither common nor IN nor BETWEEN, such as a custom bean
     * type. isCommon is tested first, so its value-only form wins over the other two.
     */
    private JCTree.JCAnnotation addWhere(JCTree.JCVariableDecl param, Class<?> cls, boolean isBetween, boolean isIn) {
        if (AccessibleHelp.isCommon(cls)) {
            return treeMaker.Annotation(methodHelp.select(Where.class.getTypeName()), List.of(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString()))));
        }
        if (isBetween) {
            return treeMaker.Annotation(methodHelp.select(Where.class.getTypeName()),
                    List.of(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString())),
                            treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select(Condition.class.getTypeName() + ".BETWEEN"))));
        }
        if (isIn) {
            return treeMaker.Annotation(methodHelp.select(Where.class.getTypeName()),
                    List.of(treeMaker.Assign(methodHelp.ident("value"), treeMaker.Literal(param.name.toString())),
                            treeMaker.Assign(methodHelp.ident("condition"), methodHelp.select(Condition.class.getTypeName() + ".IN"))));
        }
        return null;
    }

    /**
     * Only Repository is requested, so process is called just for rounds that involve it.
     */
    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Collections.singleton(Repository.class.getCanonicalName());
    }
}
