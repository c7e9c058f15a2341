/*
 * Loads one job's control settings from the BXM_JOB_INFO row keyed by the current domain and the
 * given job id, and exposes them through getters. loadBatchControlParameters must run first: until
 * it succeeds, every getter returns its field default and getBatchControlParameters returns null.
 * Each Y/N column becomes a boolean through BatchCommYN. Each of the three log level columns is
 * resolved by getLogLevel, which may also push an explicit level into the current trace context.
 */
package bxm.batch.dft.control;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BatchJobControlType;
import bxm.batch.core.context.BatchJobNotFoundException;
import bxm.batch.core.context.control.BatchControlParameters;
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

public class DefaultBatchControlParameter implements BatchControlParameters{

    private Logger logger = LoggerFactory.getLogger(DefaultBatchControlParameter.class);

    /**
     * Points at this instance only after a load has read every column, so a null here means no
     * load has fully succeeded.
     */
    private BatchControlParameters batchControlParameters;
    
    private String domainId;

    private String jobId;

    private String jobNm;

    private BatchJobControlType batchJobControlType;

    private String bxmAppId;

    private boolean useYn;

    private ApplicationLogLevel sysLogLevel;

    private ApplicationLogLevel bizLogLevel;

    private ApplicationLogLevel dbLogLevel;

    private String commitCfgList;

    private boolean processDupExecUseYn;

    private boolean paramDupExecUseYn;

    private String stdDtDscd;

    private String dtBefAftDscd;

    private int dtBefAftDayCnt;

    private String jobUseStartDt;

    private String jobUseEndDt;

    /**
     * The column order in this SELECT is the read order in loadBatchControlParameters, so adding,
     * removing or reordering a column means shifting every positional read there.
     */
    private String LOAD_JOB_PARAMETER = new StringBuilder().
        append(" SELECT JOB_NM, JOB_TYPE_CD, BXM_APP_ID, USE_YN ").
        append(" , SYS_LOG_LV_NM, BIZ_LOG_LV_NM, DB_LOG_LV_NM ").
        append(" , COMMIT_CFG_LIST, PROCESS_DUP_EXEC_YN, PARAM_DUP_EXEC_YN ").
        append(" , STD_DT_DSCD, DT_BEF_AFT_DSCD, DT_BEF_AFT_DAY_CNT ").
        append(" , JOB_USE_START_DT, JOB_USE_END_DT ").
        append(" FROM BXM_JOB_INFO WHERE DOMAIN_ID = ? AND JOB_ID = ? ").
        toString();
    
    public String getJobId() {
        return jobId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getJobNm() {
        return jobNm;
    }

    @Override
    public String getBxmAppId() {
        return bxmAppId;
    }

    @Override
    public boolean isUseYn() {
        return useYn;
    }

    public String getCommitCfgList() {
        return commitCfgList;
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

    @Override
    public BatchJobControlType getJobTypeCd() {
        return batchJobControlType;
    }

    @Override
    public String getJobUseStartDt() {
        return jobUseStartDt;
    }

    @Override
    public String getJobUseEndDt() {
        return jobUseEndDt;
    }


    @Override
    public boolean isProcessDupExecUseYn() {
        return processDupExecUseYn;
    }

    public boolean isParamDupExecUseYn() {
        return paramDupExecUseYn;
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
	 * Reads one row with positional indexes that follow the SELECT list, then records the domain
	 * and job id last. Any failure is logged and rethrown wrapped in IllegalStateException. That
	 * includes the not-found exception thrown below, a null or unknown Y/N value rejected by
	 * BatchCommYN.valueOf, and a SQL error. Fields assigned before the failing column keep their
	 * new values.
	 */
	@Override
	public void loadBatchControlParameters(String jobId, DataSource dataSource) {

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            con = dataSource.getConnection();
            pstmt = con.prepareStatement(LOAD_JOB_PARAMETER);

            pstmt.setString(1, BatchApplicationContext.getDomainId());
            pstmt.setString(2, jobId);
            rs = pstmt.executeQuery();
            // Only the first row is read; a second matching row would be ignored.
            if (!rs.next()) {
                throw new BatchJobNotFoundException(BatchApplicationContext.getDomainId(), jobId);
            }

            // ix is bumped before each read because JDBC columns are 1-based: the first read uses
            // 1 (JOB_NM) and the last uses 15 (JOB_USE_END_DT).
            int ix = 0;

            ix++;
            jobNm = rs.getString(ix);
            ix++;

            String jobTypeCd = rs.getString(ix);
            batchJobControlType = BatchJobControlType.ALL.getValue(jobTypeCd);

            ix++;
            bxmAppId = rs.getString(ix);

            ix++;
            String useYn = rs.getString(ix);
            this.useYn = BatchCommYN.valueOf(useYn).getBoolean();

            ix++;
            String sysLogLevel = rs.getString(ix);
            this.sysLogLevel = getLogLevel(jobId, sysLogLevel, LoggerLayer.Layer.SYS);
            ix++;
            String bizLogLevel = rs.getString(ix);
            this.bizLogLevel = getLogLevel(jobId, bizLogLevel, LoggerLayer.Layer.BIZ);
            ix++;
            String dbLogLevel = rs.getString(ix);
            this.dbLogLevel = getLogLevel(jobId, dbLogLevel, LoggerLayer.Layer.DB);

            ix++;
            this.commitCfgList = rs.getString(ix);

            ix++;
            String processDupExecUseYn = rs.getString(ix);
            this.processDupExecUseYn = BatchCommYN.valueOf(processDupExecUseYn).getBoolean();
            ix++;
            String paramDupExecUseYn = rs.getString(ix);
            this.paramDupExecUseYn = BatchCommYN.valueOf(paramDupExecUseYn).getBoolean();

            ix++;
            this.stdDtDscd = rs.getString(ix);
            ix++;
            this.dtBefAftDscd = rs.getString(ix);
            ix++;
            // getInt yields 0 when the column is SQL NULL, so an empty day count reads as zero
            // days.
            this.dtBefAftDayCnt = rs.getInt(ix);

            ix++;
            this.jobUseStartDt = rs.getString(ix);
            ix++;
            this.jobUseEndDt = rs.getString(ix);

            this.domainId = BatchApplicationContext.getDomainId();
            this.jobId = jobId;

            // Set only here, so getBatchControlParameters stays null whenever any earlier step
            // throws.
            this.batchControlParameters = this;
        } catch (Throwable th) {
            logger.warn("load batch control parameters for [{}]is failed.", jobId , th);
            throw new IllegalStateException(th);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                }catch(Exception ex) {
                    //ignore ex;
                }
            }
            if(pstmt != null) {
                try {
                    pstmt.close();
                }catch(Exception ex) {
                    //ignore ex;
                }
            }
            if(con != null) {
                try {
                    con.close();
                }catch(Exception ex) {
                    //ignore ex;
                }
            }
        }
	}

	public BatchControlParameters getBatchControlParameters() {
		return batchControlParameters;
	}

    /**
     * Resolves one layer's level. Blank text gives null. DEFAULT, in any case, takes the layer's
     * level from the DefaultLogLevel stored under _DEFAULT_LOGLEVEL_ in the batch data container;
     * it gives null when there is no current trace context or no such entry. Any other text is
     * upper-cased and looked up in ApplicationLogLevel. When a trace context exists, that level is
     * also applied to it for the layer; DEFAULT values are never applied to the context.
     */
    private ApplicationLogLevel getLogLevel(String jobId, String logLevel, LoggerLayer.Layer layer) {
        ApplicationLogLevel appLogLevel = null;
        try {
            if (StringUtils.hasText(logLevel)) {
                if ("DEFAULT".equals(logLevel.toUpperCase())) {
                    if (ContextTrace.getCurrentContext() != null) {
                        DefaultLogLevel defaultLogLevel = (DefaultLogLevel)BatchApplicationContext.getDataContainer().get("_DEFAULT_LOGLEVEL_");
                        if (defaultLogLevel != null) {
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
                    // An unmatched name throws IllegalArgumentException here, before the context
                    // is touched. The catch below then returns null, and the context keeps its
                    // current level.
                    appLogLevel = Enum.valueOf(ApplicationLogLevel.class, logLevel.toUpperCase());
                    if (ContextTrace.getCurrentContext() != null) {
                        switch (layer) {
                        case SYS:
                            ((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).setSysLoggingLevel(appLogLevel);
                            break;
                        case BIZ:
                            ((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).setBizLoggingLevel(appLogLevel);
                            break;
                        case DB:
                            ((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).setDBLoggingLevel(appLogLevel);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException ie) {
            logger.warn("Can not apply registered batch [{}] loglevel. Invalid value [{}]. set default loglevel", jobId, logLevel, ie);
        }
        
        return appLogLevel;
    }
}
