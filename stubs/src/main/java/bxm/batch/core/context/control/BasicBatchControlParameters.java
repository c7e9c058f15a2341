// Stand-in for the framework's control parameters common to every batch type.
package bxm.batch.core.context.control;

import javax.sql.DataSource;

public interface BasicBatchControlParameters {

    void loadBatchControlParameters(String jobId, DataSource dataSource);

    String getBxmAppId();

    boolean isUseYn();

    String getStdDtDscd();

    String getDtBefAftDscd();

    int getDtBefAftDayCnt();
}
