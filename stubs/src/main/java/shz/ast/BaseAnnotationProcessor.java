// Small stand-in for the shz.ast library of this project's maker: only the members this project calls.
package shz.ast;

import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;

/**
 * A processor over javac's own trees: init sets the messager, the trees, a tree maker and
 * methodHelp.
 */
public abstract class BaseAnnotationProcessor extends AbstractProcessor {
    protected Messager messager;
    protected JavacTrees javacTrees;
    protected TreeMaker treeMaker;
    protected MethodHelp methodHelp;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        messager = processingEnv.getMessager();
        javacTrees = JavacTrees.instance(processingEnv);
        treeMaker = TreeMaker.instance(context);
        methodHelp = new MethodHelp(treeMaker, Names.instance(context));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    public static final class MethodHelp {
        private final TreeMaker treeMaker;
        private final Names names;

        MethodHelp(TreeMaker treeMaker, Names names) {
            this.treeMaker = treeMaker;
            this.names = names;
        }

        /**
         * The loadable class of a javac type, null when it is not on the processor's class path.
         */
        public Class<?> cls(Type type) {
            if (type == null) return null;
            if (type.isPrimitive()) {
                switch (type.getKind()) {
                    case BOOLEAN: return boolean.class;
                    case BYTE: return byte.class;
                    case SHORT: return short.class;
                    case INT: return int.class;
                    case LONG: return long.class;
                    case CHAR: return char.class;
                    case FLOAT: return float.class;
                    case DOUBLE: return double.class;
                    default: return null;
                }
            }
            if (type instanceof Type.ArrayType) {
                Class<?> component = cls(((Type.ArrayType) type).elemtype);
                return component == null ? null : component.arrayType();
            }
            if (type.tsym == null) return null;
            try {
                return Class.forName(type.tsym.flatName().toString(), false, BaseAnnotationProcessor.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }

        public JCTree.JCIdent ident(String name) {
            return treeMaker.Ident(names.fromString(name));
        }

        /**
         * The field access tree of a dotted name, such as a.b.C.D.
         */
        public JCTree.JCExpression select(String name) {
            String[] parts = name.split("\\.");
            JCTree.JCExpression expression = ident(parts[0]);
            for (int i = 1; i < parts.length; i++) expression = treeMaker.Select(expression, names.fromString(parts[i]));
            return expression;
        }
    }
}
