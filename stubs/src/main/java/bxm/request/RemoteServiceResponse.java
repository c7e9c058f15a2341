// Stand-in for the framework's remote response holder: header, body and any parse error of one answer.
package bxm.request;

public class RemoteServiceResponse<S> {

    private ContextHeader responseHeader;

    private S responseItem;

    private Throwable throwable;

    public ContextHeader getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(ContextHeader responseHeader) {
        this.responseHeader = responseHeader;
    }

    public S getResponseItem() {
        return responseItem;
    }

    public void setResponseItem(S responseItem) {
        this.responseItem = responseItem;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
