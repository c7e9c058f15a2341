// Stand-in for the framework's container utilities: the current container.
package bxm.container.support;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;

public abstract class ApplicationContainerUtils {

    public static ApplicationContainer getApplicationContainer() {
        return ApplicationContainerLoader.getCurrentApplicationContainer();
    }
}
