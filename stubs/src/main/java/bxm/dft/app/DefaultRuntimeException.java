// Stand-in for the framework's coded runtime exception: the code leads the message.
package bxm.dft.app;

public class DefaultRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DefaultRuntimeException(String code, String message) {
        super(code + " " + message);
    }
}
