// Stand-in for the framework's answer message: a basic message and its detail lines.
package bxm.dft.context;

import java.io.Serializable;
import java.util.List;

public class DefaultMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String basicMsg;

    private final List<String> detailMsgs;

    public DefaultMessage(String basicMsg, List<String> detailMsgs) {
        this.basicMsg = basicMsg;
        this.detailMsgs = detailMsgs;
    }

    public String getBasicMsg() {
        return basicMsg;
    }

    public Integer getDetailMsgCnt() {
        return detailMsgs.size();
    }

    public List<String> getDetailMsgs() {
        return detailMsgs;
    }
}
