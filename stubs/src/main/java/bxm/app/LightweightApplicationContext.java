// Stand-in for the framework's job context: a Spring XML context holding one job, under a parent with
// the batch infrastructure.
package bxm.app;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class LightweightApplicationContext extends GenericXmlApplicationContext {

    public LightweightApplicationContext(ApplicationContext parent) {
        setParent(parent);
    }
}
