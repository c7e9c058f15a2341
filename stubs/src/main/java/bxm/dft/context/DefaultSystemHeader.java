// Stand-in for the framework's default system header: the request header fields the project reads and
// writes, settable by name, with a data container that stays with this header and is not marshalled.
package bxm.dft.context;

import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultSystemHeader implements ContextHeader, IOmmObject {

    private static final long serialVersionUID = 1L;

    private String guid;
    private String chlType;
    private String msgReqDttm;
    private String sysCd;
    private String systemId;
    private String userId;
    private String langCd;
    private String trxCd;
    private String domainId;
    private long msgLen;
    private String resCd;
    private Integer msgCnt = 0;
    private List<DefaultMessage> msgs;
    private String remoteAddr;
    private Locale locale;

    private transient Map<String, Object> dataContainer;

    @Override
    public void set(String name, Object value) {
        try {
            Field field = DefaultSystemHeader.class.getDeclaredField(name);
            field.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no header field " + name, e);
        }
    }

    @Override
    public Map<String, Object> getDataContainer() {
        if (dataContainer == null) {
            dataContainer = new HashMap<String, Object>();
        }
        return dataContainer;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setChlType(String chlType) {
        this.chlType = chlType;
    }

    public String getMsgReqDttm() {
        return msgReqDttm;
    }

    public void setMsgReqDttm(String msgReqDttm) {
        this.msgReqDttm = msgReqDttm;
    }

    public void setSysCd(String sysCd) {
        this.sysCd = sysCd;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLangCd(String langCd) {
        this.langCd = langCd;
    }

    public String getTrxCd() {
        return trxCd;
    }

    public void setTrxCd(String trxCd) {
        this.trxCd = trxCd;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setMsgLen(long msgLen) {
        this.msgLen = msgLen;
    }

    public String getResCd() {
        return resCd;
    }

    public void setResCd(String resCd) {
        this.resCd = resCd;
    }

    public Integer getMsgCnt() {
        return msgCnt;
    }

    public List<DefaultMessage> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<DefaultMessage> msgs) {
        this.msgs = msgs;
        this.msgCnt = msgs.size();
    }

    @Override
    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String toString() {
        return "DefaultSystemHeader[guid=" + guid + ", chlType=" + chlType + ", msgReqDttm=" + msgReqDttm
                + ", sysCd=" + sysCd + ", systemId=" + systemId + ", userId=" + userId + ", langCd=" + langCd
                + ", trxCd=" + trxCd + ", domainId=" + domainId + ", msgLen=" + msgLen + ", resCd=" + resCd
                + ", remoteAddr=" + remoteAddr + ", locale=" + locale + "]";
    }
}
