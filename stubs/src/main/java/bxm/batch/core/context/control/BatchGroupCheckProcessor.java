// Stand-in for the framework's plug-in point that loads a job's groups and checks their limits.
package bxm.batch.core.context.control;

import java.util.Map;

import javax.sql.DataSource;

public interface BatchGroupCheckProcessor {

    Map<String, BatchJobGroupInfo> loadBatchGroupInfo(String jobId, DataSource dataSource) throws Exception;

    boolean batchGroupCheck(String jobId, DataSource dataSource, String jobGrpId, BatchJobGroupInfo batchGroupInfo)
            throws Exception;
}
