package bxm.batch.dft;

import bxm.app.Application;
import bxm.batch.core.launch.support.BatchInitializer;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContextTrace;
import bxm.dft.context.DefaultSystemHeader;

import java.io.File;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the stand-in host on the test app home (in-memory H2) the way the runner does, for tests that
 * call the project's classes without running a job.
 */
public final class TestHost {

    public static final String HOME = new File("target/test-classes/apphome").getAbsolutePath();

    public static final String APP = "testapp";

    private TestHost() {
    }

    /** Container, application and a batch context for the job on this thread; returns its header. */
    public static DefaultSystemHeader begin(String jobId) throws Exception {
        ApplicationContainer container = BatchInitializer.createContainer(HOME, jobId);
        ApplicationContextTrace.setCurrentApplication(new Application(APP, container.getDataSoruce(), null));
        DefaultSystemHeader header = new DefaultSystemHeader();
        BatchInitializer.createServiceTraceContextImpl(jobId, header);
        return header;
    }

    public static JdbcTemplate jdbc() {
        return new JdbcTemplate(bxm.container.LApplicationContext.getContainerDataSource());
    }

    /** Registers a job in BXM_JOB_INFO, replacing an earlier row of the same id. */
    public static void registerJob(String jobId, String typeCd, String appId, String useYn, String levels,
            String stdDt, String befAft, int days, String startDt, String endDt) {
        String[] level = levels.split(",");
        jdbc().update("DELETE FROM BXM_JOB_INFO WHERE DOMAIN_ID = 'TEST' AND JOB_ID = ?", jobId);
        jdbc().update("INSERT INTO BXM_JOB_INFO (DOMAIN_ID, JOB_ID, JOB_NM, JOB_TYPE_CD, BXM_APP_ID, USE_YN,"
                + " SYS_LOG_LV_NM, BIZ_LOG_LV_NM, DB_LOG_LV_NM, COMMIT_CFG_LIST, PROCESS_DUP_EXEC_YN,"
                + " PARAM_DUP_EXEC_YN, STD_DT_DSCD, DT_BEF_AFT_DSCD, DT_BEF_AFT_DAY_CNT, JOB_USE_START_DT,"
                + " JOB_USE_END_DT) VALUES ('TEST', ?, ?, ?, ?, ?, ?, ?, ?, 'step1=5', 'Y', 'N', ?, ?, ?, ?, ?)",
            jobId, jobId + " name", typeCd, appId, useYn, level[0], level[1], level[2], stdDt, befAft, days, startDt,
            endDt);
    }
}
