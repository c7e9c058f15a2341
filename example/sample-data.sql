-- Registers SAMPLE_JOB of the application "sample": a general job, in use, executed on the system date.
INSERT INTO BXM_JOB_INFO (DOMAIN_ID, JOB_ID, JOB_NM, JOB_TYPE_CD, BXM_APP_ID, USE_YN, SYS_LOG_LV_NM, BIZ_LOG_LV_NM,
    DB_LOG_LV_NM, COMMIT_CFG_LIST, PROCESS_DUP_EXEC_YN, PARAM_DUP_EXEC_YN, STD_DT_DSCD, DT_BEF_AFT_DSCD,
    DT_BEF_AFT_DAY_CNT, JOB_USE_START_DT, JOB_USE_END_DT)
VALUES ('EXAMPLE', 'SAMPLE_JOB', 'Sample file copy', 'G', 'sample', 'Y', 'INFO', 'INFO', 'INFO', 'copyStep=10', 'N', 'N',
    'S', 'C', 0, NULL, NULL);
