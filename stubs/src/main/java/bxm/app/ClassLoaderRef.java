// Stand-in for the framework's class loader reference of an application.
package bxm.app;

public class ClassLoaderRef {

    private final ClassLoader classLoader;

    public ClassLoaderRef(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
