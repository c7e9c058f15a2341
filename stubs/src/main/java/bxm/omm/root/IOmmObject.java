// Stand-in for the framework's message object root: a serializable object whose fields can be set by name.
package bxm.omm.root;

import java.io.Serializable;

public interface IOmmObject extends Serializable {

    void set(String name, Object value);
}
