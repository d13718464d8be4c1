/*
 * Serves as both a static factory and a base API for logging. getLogger instantiates the
 * configured class by reflection, and the convenience methods all funnel into the four abstract
 * level methods. The class name is shared static state, so setLoggerClass affects only loggers
 * created after it is called.
 */
package com.telvatra.log;

/**
 * Фасад логирования. Класс реализации выбирается по короткому имени из пакета com.telvatra.log
 * (по умолчанию LoggerLog4j); сообщения принимают подстановки {}.
 */
public abstract class Logger {

    private static String loggerClass = Logger.class.getPackage().getName() + ".LoggerLog4j";

    public static void setLoggerClass(String className) {
        // A name containing a dot is used as a full class name; otherwise the package is
        // prepended, so LoggerLog4j becomes com.telvatra.log.LoggerLog4j.
        loggerClass = className.contains(".") ? className : Logger.class.getPackage().getName() + "." + className;
    }

    public static Logger getLogger(Class<?> clazz) {
        try {
            // The class must have a public constructor taking a Class; each call builds a new
            // instance.
            return (Logger) Class.forName(loggerClass).getConstructor(Class.class).newInstance(clazz);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Logger class " + loggerClass + " can not be created", e);
        }
    }

    public abstract void trace(String message, Object... params);

    public abstract void debug(String message, Object... params);

    public abstract void warn(String message, Object... params);

    public abstract void error(String message, Object... params);

    public void error(String message, Throwable cause) {
        // The cause is passed as the only parameter, so how it is printed is up to the
        // implementation.
        error(message, new Object[] {cause});
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            // A Throwable is logged with its message as text; String.valueOf turns a null message
            // into the text null.
            error(String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
        } else {
            error(String.valueOf(message), new Object[0]);
        }
    }

    public void debugMethodStarts(String methodName) {
        debug(methodName + " starts");
    }

    public void debugMethodStarts(String methodName, String message, Object... params) {
        debug(methodName + " starts: " + message, params);
    }

    public void debugMethodEnds(String methodName) {
        debug(methodName + " ends");
    }

    public void debugMethodEnds(String methodName, Object result) {
        debug(methodName + " ends: {}", result);
    }

    public void debugDuringMethodFlow(String methodName, String message, Object... params) {
        debug(methodName + ": " + message, params);
    }
}
