/*
 * Bean that the DB-to-file job calls by name. The runner fills a JobQuery through set and passes
 * it to selectJobs, which returns JobRow items for TEST-domain jobs whose id starts with the
 * prefix, ordered by id.
 */
package bxm.batch.dft.bean;

import bxm.omm.root.IOmmObject;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** A DBIO bean: one query over BXM_JOB_INFO, its input and its rows. */
public class JobInfoDbio {

    /** Input: the job id prefix; other parameters are ignored. */
    public static class JobQuery implements IOmmObject {
        private static final long serialVersionUID = 1L;
        private String jobIdPrefix;

        /**
         * Only jobIdPrefix is kept; other parameter names pass through without effect.
         */
        @Override
        public void set(String name, Object value) {
            if ("jobIdPrefix".equals(name)) {
                jobIdPrefix = (String) value;
            }
        }
    }

    /** A row: job id and name. */
    public static class JobRow implements IOmmObject {
        private static final long serialVersionUID = 1L;
        private String jobId;
        private String jobNm;

        /**
         * Rows are filled directly by the row mapper, so set rejects every name.
         */
        @Override
        public void set(String name, Object value) {
            throw new UnsupportedOperationException(name);
        }
    }

    private JdbcTemplate jdbcTemplate;

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public List<IOmmObject> selectJobs(JobQuery query) {
        // The prefix plus % makes a LIKE prefix match; a null prefix gives the pattern "null%".
        return jdbcTemplate.query("SELECT JOB_ID, JOB_NM FROM BXM_JOB_INFO WHERE DOMAIN_ID = 'TEST' AND JOB_ID LIKE ?"
                + " ORDER BY JOB_ID", (rs, rowNum) -> {
                    JobRow row = new JobRow();
                    row.jobId = rs.getString(1);
                    row.jobNm = rs.getString(2);
                    return row;
                }, query.jobIdPrefix + "%");
    }
}
