// Stand-in for the framework's business date: one yyyyMMdd date.
package bxm.dft.util;

import java.io.Serializable;

public class BusinessDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bizDt;

    public BusinessDate(String bizDt) {
        this.bizDt = bizDt;
    }

    public String getBizDt() {
        return bizDt;
    }

    @Override
    public String toString() {
        return "BusinessDate[bizDt=" + bizDt + "]";
    }
}
