// Stand-in for the framework's business DataSource registry; the stand-in has no business DataSources.
package bxm.batch.core.context.util;

import java.util.List;

public abstract class BatchDataSourceUtils {

    /** The names of the business DataSources the job used: none here. */
    public static List<String> getDataSourceUseList() {
        return null;
    }
}
