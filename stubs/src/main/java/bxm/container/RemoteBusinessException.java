// Stand-in for the framework's remote call failure; the cause tells what went wrong.
package bxm.container;

public class RemoteBusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteBusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
