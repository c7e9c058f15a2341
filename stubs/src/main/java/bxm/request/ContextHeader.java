// Stand-in for the framework's request header type.
package bxm.request;

import java.util.Locale;
import java.util.Map;

public interface ContextHeader {

    void setRemoteAddr(String remoteAddr);

    void setLocale(Locale locale);

    /** Data kept with this header for the request; not marshalled. */
    Map<String, Object> getDataContainer();
}
