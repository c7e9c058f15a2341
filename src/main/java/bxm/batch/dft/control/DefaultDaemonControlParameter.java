/*
 * Loads one daemon job's control settings from a single database row, keyed by the current domain
 * and the job id, into fields that the DaemonControlParameters getters then return. Until
 * loadBatchControlParameters succeeds, the getters return field defaults: null, false or 0. The
 * load runs one fixed query and turns flag text into booleans through BatchCommYN. It resolves the
 * three log levels through getLogLevel, which may also apply an explicit level to the current
 * trace context. A successful load ends by making the instance refer to itself as its
 * daemonControlParameters.
 */
package bxm.batch.dft.control;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.context.BatchJobNotFoundException;
import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.batch.core.context.control.DefaultLogLevel;
import bxm.common.ContextTrace;
import bxm.common.log.util.LoggerLayer;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;
import bxm.container.ServiceTraceContextImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDaemonControlParameter implements DaemonControlParameters {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultDaemonControlParameter.class);
    /**
     * Stays null until a load reaches the end of the found-row branch, where it is set to this
     * instance; a non-null value therefore signals a completed load.
     */
    private DaemonControlParameters daemonControlParameters;
    
    private String domainId;
    
    private String jobId;

    private String jobNm;
    
    private String bxmAppId;

    private boolean useYn;
    
    private ApplicationLogLevel sysLogLevel;
    
    private ApplicationLogLevel bizLogLevel;
    
    private ApplicationLogLevel dbLogLevel;
    
    private String commitCfgList;
    
    private String execArgs;
    
    private int execIntervalSec;
    
    private String cronExecCfgVal;
    
    private boolean parllExecYn;
    
    private boolean errStopYn;
    
    private String stdDtDscd;
    
    private String dtBefAftDscd;
    
    private int dtBefAftDayCnt;
    
    private String execStartTime;
    
    private String execEndTime;
    
    
    
    /**
     * Built once when the class is loaded. The order of the selected columns fixes the 1-based
     * indexes read in loadBatchControlParameters, so adding or reordering a column needs matching
     * index changes there.
     */
    private static final String LOAD_DAEMON_JOB_INFO_SQL;
    static {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT JOB_NM, BXM_APP_ID, USE_YN ")
            .append(", SYS_LOG_LV_NM, BIZ_LOG_LV_NM, DB_LOG_LV_NM ")
            .append(", COMMIT_CFG_LIST, EXEC_ARGS, EXEC_INTVL_SEC, CRON_EXEC_CFG_VAL ")
            .append(", PARLL_EXEC_YN, ERR_STOP_YN ")
            .append(", STD_DT_DSCD, DT_BEF_AFT_DSCD, DT_BEF_AFT_DAY_CNT ")
            .append(", EXEC_START_TIME, EXEC_END_TIME ")
            .append("FROM BXM_JOB_DAEMON_INFO WHERE DOMAIN_ID = ? AND JOB_ID = ? ");
                
        LOAD_DAEMON_JOB_INFO_SQL = sql.toString();
    }
    
    public void loadBatchControlParameters(String jobId, DataSource dataSource) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try {
            con = dataSource.getConnection();
            pstmt = con.prepareStatement(LOAD_DAEMON_JOB_INFO_SQL);
            // The domain comes from BatchApplicationContext, not from a caller argument; the same
            // value is stored in domainId once the row is read.
            pstmt.setString(1, BatchApplicationContext.getDomainId());
            pstmt.setString(2, jobId);
            
            logger.debug("Executing prepared SQL statement : {}", LOAD_DAEMON_JOB_INFO_SQL);
            rset = pstmt.executeQuery();
            // Only the first matching row is read; any further rows for the same domain and job
            // are ignored.
            if(rset.next()) {
                this.jobId = jobId;
                this.jobNm = rset.getString(1);
                
                this.bxmAppId = rset.getString(2);
                
                // The three boolean flags are assigned only when their column has text, so a null
                // or blank value leaves the flag at its current value (false on a fresh instance).
                // Text that BatchCommYN.valueOf rejects aborts the whole load through the catch
                // block below.
                String useYn = rset.getString(3);
                if(StringUtils.hasText(useYn)) {
                    this.useYn = BatchCommYN.valueOf(useYn).getBoolean();
                }
                
                String sysLogLevel = rset.getString(4);
                this.sysLogLevel = this.getLogLevel(jobId, sysLogLevel, LoggerLayer.Layer.SYS);
                String bizLogLevel = rset.getString(5);
                this.bizLogLevel = this.getLogLevel(jobId, bizLogLevel, LoggerLayer.Layer.BIZ);
                String dbLogLevel = rset.getString(6);
                this.dbLogLevel = this.getLogLevel(jobId, dbLogLevel, LoggerLayer.Layer.DB);
                
                this.commitCfgList = rset.getString(7);
                this.execArgs = rset.getString(8);
                // JDBC getInt returns 0 for SQL NULL, so a missing interval or day count reads as
                // 0 rather than failing.
                this.execIntervalSec = rset.getInt(9);
                this.cronExecCfgVal =rset.getString(10);
                
                String execParallelFlag = rset.getString(11);
                if(StringUtils.hasText(execParallelFlag)) {
                    this.parllExecYn = BatchCommYN.valueOf(execParallelFlag).getBoolean();
                }
                
                String errStopYn = rset.getString(12);
                if(StringUtils.hasText(errStopYn)) {
                    this.errStopYn = BatchCommYN.valueOf(errStopYn).getBoolean();
                }
                
                this.stdDtDscd = rset.getString(13);
                this.dtBefAftDscd = rset.getString(14);
                this.dtBefAftDayCnt = rset.getInt(15);
                
                this.execStartTime = rset.getString(16);
                this.execEndTime = rset.getString(17);
                
                this.domainId = BatchApplicationContext.getDomainId();
                this.jobId = jobId;
                // Set last, so getDaemonControlParameters stays null if any earlier step in this
                // branch throws.
                this.daemonControlParameters = this;
                
            } else {
                // A missing row is not reported as BatchJobNotFoundException to the caller; the
                // catch below wraps it like any other failure.
                throw new BatchJobNotFoundException(BatchApplicationContext.getDomainId(), jobId);
            }
            
        } catch(Throwable th) {
            logger.warn("load batch control parameters for [{}]is failed.", jobId, th);
            throw new IllegalArgumentException(th);
        } finally {
            // Resources are closed in reverse order of opening. Each close is guarded on its own,
            // so an error closing one still lets the others close.
            if(rset != null) try {rset.close();} catch(Exception ignore) {}
            if(pstmt != null) try {pstmt.close();} catch(Exception ignore) {}
            if(con != null) try {con.close();} catch(Exception ignore) {}
        }
    }

    public DaemonControlParameters getDaemonControlParameters() {
        return this.daemonControlParameters;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getJobNm() {
        return jobNm;
    }
    
    @Override
    public String getBxmAppId() {
        return this.bxmAppId;
    }
    
    @Override
    public boolean isUseYn() {
        return useYn;
    }

    public ApplicationLogLevel getSysLogLevel() {
        return sysLogLevel;
    }

    public ApplicationLogLevel getBizLogLevel() {
        return bizLogLevel;
    }

    public ApplicationLogLevel getDBLogLevel() {
        return dbLogLevel;
    }

    public String getCommitCfgList() {
        return commitCfgList;
    }

    public String getExecArgs() {
        return execArgs;
    }

    public int getExecIntervalSec() {
        return execIntervalSec;
    }

    public String getCronExecCfgVal() {
        return cronExecCfgVal;
    }

    public boolean isParllExecYn() {
        return parllExecYn;
    }

    public boolean isErrStopYn() {
        return errStopYn;
    }

    public String getStdDtDscd() {
        return stdDtDscd;
    }

    public String getDtBefAftDscd() {
        return dtBefAftDscd;
    }

    public int getDtBefAftDayCnt() {
        return dtBefAftDayCnt;
    }
    
    /**
     * Returns null for blank text. It also returns null for DEFAULT when there is no current trace
     * context or no "_DEFAULT_LOGLEVEL_" entry, and for a name that matches no ApplicationLogLevel
     * constant. The callers store that null in the level fields.
     */
    private ApplicationLogLevel getLogLevel(String jobId, String logLevel, LoggerLayer.Layer layer) {
        
        ApplicationLogLevel appLogLevel = null;
        try {
            if(StringUtils.hasText(logLevel)) {
                // The match is case-insensitive, so "default" and "Default" both take this branch.
                // It only reads the preset per-layer levels from the data container and does not
                // change the trace context.
                if("DEFAULT".equals(logLevel.toUpperCase())) {
                    if(ContextTrace.getCurrentContext() != null) {
                        DefaultLogLevel defaultLogLevel = (DefaultLogLevel)BatchApplicationContext.getDataContainer().get("_DEFAULT_LOGLEVEL_");
                        if(defaultLogLevel != null) {
                            switch (layer) {
                            case SYS:
                                appLogLevel = defaultLogLevel.getSysLogLevel();
                                break;
                            case BIZ:
                                appLogLevel = defaultLogLevel.getBizLogLevel();
                                break;
                            case DB:
                                appLogLevel = defaultLogLevel.getDBLogLevel();
                                break;
                            default:
                                break;
                            }
                        }
                    } else {
                        appLogLevel = null;
                    }
                    
                } else {
                    // The name is uppercased before lookup; an unmatched name throws
                    // IllegalArgumentException, which the catch below turns into a warning and a
                    // null result. When a trace context exists, the level is also applied to that
                    // layer on it, and the cast requires the context to be a
                    // ServiceTraceContextImpl.
                    appLogLevel = Enum.valueOf(ApplicationLogLevel.class, logLevel.toUpperCase());
                    if(ContextTrace.getCurrentContext() != null) {
                        switch (layer) {
                        case SYS:
                            ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).setSysLoggingLevel(appLogLevel);
                            break;
                        case BIZ:
                            ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).setBizLoggingLevel(appLogLevel);
                            break;
                        case DB:
                            ((ServiceTraceContextImpl) ContextTrace.getCurrentContext()).setDBLoggingLevel(appLogLevel);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        } catch(IllegalArgumentException ie) {
            // use default log: value IllegalArgumentException 발생시 ApplicationLogLevel 변수에는 null 
            logger.warn("Can not apply registered batch [{}] loglevel. Invalid value [{}]. set default loglevel", jobId, logLevel, ie);
        }
        return appLogLevel;
    }

    /**
     * Always false; no column in the loaded row affects it.
     */
    public boolean isParamDupExecUseYn() {
        return false;
    }

    /**
     * Start and end times are kept as the raw column text; their format is not checked here.
     */
    public String getExecStartTime() {
        return execStartTime;
    }

    public String getExecEndTime() {
        return execEndTime;
    }
}
