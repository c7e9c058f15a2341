// Stand-in for the framework's container loader: holds the current container and runs shutdown hooks.
package bxm.container;

public abstract class ApplicationContainerLoader {

    /** System property that marks a container serving on-demand batches. */
    public static final String CONTAINER_FOR_BATCH_ONLINE = "bxm.container.batch.online";

    private static volatile ApplicationContainer currentContainer;

    public static ApplicationContainer getCurrentApplicationContainer() {
        return currentContainer;
    }

    public static void setCurrentApplicationContainer(ApplicationContainer container) {
        currentContainer = container;
    }

    /** Runs the hook when the JVM shuts down. */
    public static void registerBeforeShutdownHook(Runnable hook) {
        Runtime.getRuntime().addShutdownHook(new Thread(hook));
    }
}
