package com.telvatra.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

/**
 * Утилиты отражения.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** Creates an instance of the named class with its no-argument constructor. */
    public static Object getClassInstance(String className) throws CryptoException {
        if (className == null) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SECURITY_CONF, "class name is not set");
        }
        try {
            // Needs a no-argument constructor. A missing class, an abstract class or a constructor
            // that throws all end up as a CryptoException with the class name.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SECURITY_CONF, e, className);
        }
    }

    /** Reads a field declared in the given class of the object, whatever its access. */
    public static Object getField(Class<?> clazz, Object object, String fieldName) {
        try {
            // getDeclaredField searches only clazz, not its superclasses, so pass the declaring
            // class. object may be null for a static field.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a no-argument method of the object, looked up in its class and superclasses. */
    public static Object executeMethod(Object object, String methodName) {
        // Walks from the runtime class upward, so the most derived declaration wins. Default
        // methods of interfaces are not searched.
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                // An exception thrown by the method itself arrives wrapped in
                // InvocationTargetException and is rethrown as IllegalStateException.
                return method.invoke(object);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when no class up to Object declares a no-argument method of that name.
        throw new IllegalStateException("No method " + object.getClass().getName() + "." + methodName);
    }
}
