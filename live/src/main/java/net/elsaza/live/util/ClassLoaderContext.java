/*
 * Sets a thread's context class loader for the span of a try-with-resources block: the constructor
 * saves the thread's current loader and installs the new one, and close puts the saved loader
 * back.
 */
package net.elsaza.live.util;

public class ClassLoaderContext implements AutoCloseable {
    private final Thread thread;
    private final ClassLoader savedContextClassLoader;

    public ClassLoaderContext(Class<?> cls) {
        this(cls.getClassLoader());
    }

    public ClassLoaderContext(ClassLoader classLoader) {
        this(Thread.currentThread(), classLoader);
    }

    public ClassLoaderContext(Thread thread, ClassLoader classLoader) {
        this.thread = thread;
        savedContextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
    }

    @Override
    public void close() {
        thread.setContextClassLoader(savedContextClassLoader);
    }
}
