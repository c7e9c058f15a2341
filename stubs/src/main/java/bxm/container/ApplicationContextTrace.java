// Stand-in for the framework's application trace: the application whose job is running.
package bxm.container;

import bxm.app.Application;

public abstract class ApplicationContextTrace {

    private static volatile Application currentApplication;

    public static Application getCurrentApplication() {
        return currentApplication;
    }

    public static void setCurrentApplication(Application application) {
        currentApplication = application;
    }
}
