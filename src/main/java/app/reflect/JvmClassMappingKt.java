/*
 * Maps the Java class behind a ClassDescriptor to its boxed type. Primitive classes, void
 * included, become their wrapper classes, and other classes come back unchanged. The descriptor
 * must also be a ClassContainer, or the cast throws ClassCastException.
 */
package app.reflect;

import jvm.ClassContainer;

import reflection.ClassDescriptor;

public final class JvmClassMappingKt {

    // Returns the wrapper class for primitive types, the class itself otherwise
    public static final <T> Class<T> javaObjectType(ClassDescriptor<T> classDescriptor) {
        Class javaClass = ((ClassContainer) classDescriptor).getJavaClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        // Starts as the original class, so any unmatched name falls through unchanged. All nine
        // primitive names are covered below; for example, int.class becomes Integer.class.
        Class cls = javaClass;
        switch (javaClass.getName()) {
            case "boolean":
                cls = Boolean.class;
                break;
            case "void":
                cls = Void.class;
                break;
            case "double":
                cls = Double.class;
                break;
            case "float":
                cls = Float.class;
                break;
            case "long":
                cls = Long.class;
                break;
            case "int":
                cls = Integer.class;
                break;
            case "short":
                cls = Short.class;
                break;
            case "byte":
                cls = Byte.class;
                break;
            case "char":
                cls = Character.class;
                break;
        }
        return cls;
    }
}
