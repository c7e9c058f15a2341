/*
 * Drives DefaultCommandLineJobRunner end to end on the test host. Each test rewrites rows in
 * BXM_JOB_INFO through TestHost, starts a job with run (or in a child JVM with runMain), then
 * checks the exit code, CommandLineJobRunner.message, the thread's context header and the Spring
 * Batch repository tables. setUp rebuilds the container and context for PLAIN_JOB and resets the
 * static state of RecordingTasklet and ListChunk, because jobs read and write those statics across
 * runs. Exit code 0 means success and 1 means rejection or failure in every assertion here, apart
 * from the mapped code in the child-process test.
 */
package bxm.batch.dft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.launch.support.CommandLineJobRunner;
import bxm.batch.dft.context.DefaultBatchContextPreProcessor;
import bxm.batch.dft.control.DefaultBatchControlParameter;
import bxm.batch.dft.core.step.ListChunk;
import bxm.batch.dft.core.step.RecordingTasklet;
import bxm.common.ContextTrace;
import bxm.common.logging.ApplicationLogLevel;
import bxm.container.LApplicationContext;
import bxm.request.ContextHeader;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;
import org.slf4j.helpers.BasicMDCAdapter;
import org.springframework.batch.core.JobParameters;

/** Jobs 1, 2, 6, 7, 8, 10, 11, 12 and 16: jobs run from the command-line runner through the host's sequence. */
class DefaultCommandLineJobRunnerTest {

    /**
     * Today's date in basic ISO form (yyyyMMdd, for example 20240315), computed once when the
     * class loads. It is compared with execDate, the recorded start date and _BATCH_EXEC_DATE_
     * when no day shift applies.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    /**
     * JUnit supplies a fresh directory for each test; it holds the stdin files and the exported
     * delimited file.
     */
    @TempDir
    File dir;

    /**
     * Runs once for the class. It replaces the private static mdcAdapter field of slf4j's MDC by
     * reflection, so MDC.get in the tests reads what the job wrote. It depends on that field
     * keeping its name.
     */
    @BeforeAll
    static void keepMdc() throws Exception {
        // slf4j-simple drops MDC values; a plain adapter keeps them so the step listener can be seen.
        Field adapter = MDC.class.getDeclaredField("mdcAdapter");
        // setAccessible is needed because the field is private; set with a null target works only
        // because the field is static.
        adapter.setAccessible(true);
        adapter.set(null, new BasicMDCAdapter());
    }

    /**
     * Before every test, begin recreates the container, application and context for PLAIN_JOB on
     * this thread. registerJob then resets PLAIN_JOB to a general in-use job for testapp with INFO
     * levels, standard date S, shift C, zero days and no use dates, because several tests
     * overwrite that row.
     */
    @BeforeEach
    void setUp() throws Exception {
        TestHost.begin("PLAIN_JOB");
        TestHost.registerJob("PLAIN_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, null);
        // Resets the statics: a failNext flag or a filled WRITTEN list would otherwise carry into
        // the next test.
        RecordingTasklet.failNext = false;
        ListChunk.WRITTEN.clear();
    }

    /**
     * Starts a job in this JVM with the test home and app, the given key=value parameters, an
     * empty second array and the options (-restart, -next, -stop, -abandon) as a set. The returned
     * int is the exit code.
     */
    static int run(String jobId, String[] params, String... opts) {
        return new DefaultCommandLineJobRunner().start(TestHost.HOME, TestHost.APP, jobId, params, new String[0],
            new HashSet<String>(Arrays.asList(opts)), false);
    }

    /**
     * Context header of this thread's trace context; the runner leaves BIZ_PARAMS and
     * _BATCH_EXEC_DATE_ in its data container.
     */
    private static ContextHeader header() {
        return ContextTrace.getLocalContext().getContextHeader();
    }

    /**
     * Parameters of the latest run on this thread, read from the header's data container under
     * BIZ_PARAMS.
     */
    private static JobParameters lastParameters() {
        return (JobParameters) header().getDataContainer().get("BIZ_PARAMS");
    }

    /**
     * Launches DefaultCommandLineJobRunner's main in a child JVM with the same java binary and
     * class path, reads stdin from the file and merges stderr into stdout. All output is drained
     * before waitFor, so the child cannot block on a full pipe. The finished Process is returned
     * so the caller can read its exit value.
     */
    private static Process runMain(File stdin, String... args) throws Exception {
        // Four fixed slots (java, -cp, class path, main class) come before the arguments, so three
        // arguments give a command of seven elements.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = DefaultCommandLineJobRunner.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectInput(stdin).redirectErrorStream(true).start();
        process.getInputStream().transferTo(new java.io.ByteArrayOutputStream());
        process.waitFor();
        return process;
    }

    @Test
    void mainTakesArgumentsFromStdinAndMapsTheExitCode() throws Exception {
        File stdin = new File(dir, "stdin.txt");
        // Stdin holds a comment line, the job id and one parameter; together with home and app on
        // the command line, the runner has its three arguments. The sysPropSet option maps exit
        // status COMPLETED to 7, so an exit value of 7 shows both that stdin was read and that the
        // mapping was applied.
        Files.write(stdin.toPath(), "# job from stdin\nPLAIN_JOB\nfrom=stdin\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(7, runMain(stdin, TestHost.HOME, TestHost.APP, "-sysPropSet:job.exitcode=COMPLETED,7").exitValue());

        // With an empty stdin only home and app remain, and main exits with 1.
        File empty = new File(dir, "empty.txt");
        Files.write(empty.toPath(), new byte[0]);
        assertEquals(1, runMain(empty, TestHost.HOME, TestHost.APP).exitValue(), "fewer than three arguments");
    }

    @Test
    void unparsableParametersUnknownJobAndClosedJobAreRejected() {
        // A parameter without '=' cannot be parsed, so the run is rejected and the message names
        // the raw text.
        assertEquals(1, run("PLAIN_JOB", new String[] { "novalue" }));
        assertTrue(CommandLineJobRunner.message.contains("Invalid JobParameters [novalue]"), CommandLineJobRunner.message);

        // A job id with no row in BXM_JOB_INFO is reported as not found.
        assertEquals(1, run("UNREGISTERED_JOB", new String[] { "case=unknown" }));
        assertTrue(CommandLineJobRunner.message.contains("Batch job not found"), CommandLineJobRunner.message);

        // Re-registering PLAIN_JOB with the end date 20000101, which is in the past, makes it not
        // runnable.
        TestHost.registerJob("PLAIN_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, "20000101");
        assertEquals(1, run("PLAIN_JOB", new String[] { "case=closed" }));
        assertTrue(CommandLineJobRunner.message.contains("is not runnable"), CommandLineJobRunner.message);
    }

    /**
     * STEPS_JOB's tasklet records what it saw into RecordingTasklet.SEEN. The step id is visible
     * during the step and gone from MDC afterwards. execDate defaults to TODAY, startTime has six
     * digits, the business date is the fixed 20240315 rather than today, and ListChunk wrote a, b
     * and c in order.
     */
    @Test
    void jobRunsThroughTheHostSequenceWithContextCountsAndListeners() {
        assertEquals(0, run("STEPS_JOB", new String[] { "name=first" }));

        Map<String, Object> seen = RecordingTasklet.SEEN;
        assertEquals("taskletStep", seen.get("stepId"));
        assertNull(MDC.get("STEPID"));
        assertEquals(true, seen.get("contexts"));
        JobParameters params = (JobParameters) seen.get("params");
        assertEquals("first", params.getString("name"));
        assertEquals(TODAY, params.getString("execDate"));
        assertEquals(TODAY, seen.get("startDate"));
        assertTrue(((String) seen.get("startTime")).matches("\\d{6}"), (String) seen.get("startTime"));
        assertEquals("true/false", seen.get("batch"));
        assertEquals("STEPS_JOB", seen.get("jobId"));
        assertEquals("TEST", seen.get("domainId"));
        assertEquals("20240315", seen.get("bizDate"));
        assertEquals(Arrays.asList("a", "b", "c"), ListChunk.WRITTEN);

        // The header's toString must show channel type Z1, the job id as user id and a guid that
        // is set.
        String headerFields = seen.get("header").toString();
        assertTrue(headerFields.contains("chlType=Z1") && headerFields.contains("userId=STEPS_JOB")
                && !headerFields.contains("guid=null"), headerFields);
        assertEquals(TODAY, header().getDataContainer().get("_BATCH_EXEC_DATE_"));
        // The commit interval map held in the application data container gives step taskletStep an
        // interval of 5.
        assertEquals(Collections.singletonMap("taskletStep", 5), LApplicationContext.getDataContainer().get("_CMMT_INTRVL_DC_NM_"));

        // Reads the extension row of the latest execution. Counts and amounts set by the job land
        // in the CNT_n and AMT_n columns, and unset slots stay NULL.
        Map<String, Object> ext = TestHost.jdbc().queryForMap("SELECT * FROM F_BATCH_JOB_EXECUTION_EXT WHERE JOB_EXECUTION_ID ="
                + " (SELECT MAX(JOB_EXECUTION_ID) FROM BATCH_JOB_EXECUTION)");
        assertEquals(7L, ((Number) ext.get("CNT_1")).longValue());
        assertNull(ext.get("CNT_2"));
        assertEquals(9L, ((Number) ext.get("CNT_20")).longValue());
        // compareTo is used instead of equals, so scale is ignored: 12.5 and 12.50 compare as
        // equal.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) ext.get("AMT_1")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) ext.get("AMT_3")));
        assertNull(ext.get("AMT_2"));
        // The tasklet recorded amt4 as a key whose value is null, and AMT_4 is NULL in the row.
        assertTrue(seen.containsKey("amt4") && seen.get("amt4") == null, "a null amount clears the slot");
        assertNull(ext.get("AMT_4"));
        assertNull(ext.get("APP_SERVER_CPU_USE_TIME"), "CPU figures are written on Oracle only");
    }

    @Test
    void execDateFollowsTheStandardDateAndItsShift() {
        // Shift B with 2 days gives an execDate of today minus 2.
        TestHost.registerJob("PLAIN_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "B", 2, null, null);
        assertEquals(0, run("PLAIN_JOB", new String[] { "case=before" }));
        assertEquals(LocalDate.now().minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE), lastParameters().getString("execDate"));

        // Standard date B with shift A and 3 days gives today plus 3.
        TestHost.registerJob("PLAIN_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "B", "A", 3, null, null);
        assertEquals(0, run("PLAIN_JOB", new String[] { "case=after" }));
        assertEquals(LocalDate.now().plusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE), lastParameters().getString("execDate"));
        // The header's _BATCH_EXEC_DATE_ holds the same shifted date as the parameters.
        assertEquals(lastParameters().getString("execDate"), header().getDataContainer().get("_BATCH_EXEC_DATE_"));

        // An unknown standard date code X fails the run with exit 1.
        TestHost.registerJob("PLAIN_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "X", "C", 0, null, null);
        assertEquals(1, run("PLAIN_JOB", new String[] { "case=badStd" }));
        assertTrue(CommandLineJobRunner.message.contains("Ivalid standard date code"), CommandLineJobRunner.message);

        // An unknown shift code Z fails the same way, with its own message.
        TestHost.registerJob("PLAIN_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "Z", 0, null, null);
        assertEquals(1, run("PLAIN_JOB", new String[] { "case=badShift" }));
        assertTrue(CommandLineJobRunner.message.contains("Ivalid Bef/Aft date code"), CommandLineJobRunner.message);
    }

    @Test
    void loadFailJobIsRejectedAndOnDemandLevelsAreApplied() throws Exception {
        // LOAD_FAIL=Y is rejected with exit 1 before an execution row is written, so the execution
        // count for PLAIN_JOB does not change.
        int before = executions("PLAIN_JOB");
        assertEquals(1, run("PLAIN_JOB", new String[] { "LOAD_FAIL=Y" }));
        assertEquals(before, executions("PLAIN_JOB"), "rejected before the run");

        // The second half calls the pre-processor directly for an on-demand (O) job whose levels
        // are DEBUG, ERROR and WARN. The context's three levels must take these values from the
        // job row, and _BXM_BAT_COMM_ must be placed in the header.
        TestHost.begin("PLAIN_JOB");
        TestHost.registerJob("PLAIN_JOB", "O", "testapp", "Y", "DEBUG,ERROR,WARN", "S", "C", 0, null, null);
        DefaultBatchControlParameter parameter = new DefaultBatchControlParameter();
        parameter.loadBatchControlParameters("PLAIN_JOB", LApplicationContext.getContainerDataSource());
        // The sys level is set to INFO first, so a change to DEBUG can only come from the
        // pre-processor.
        ContextTrace.getLocalContext().setSysLoggingLevel(ApplicationLogLevel.INFO);
        new DefaultBatchContextPreProcessor().contextPreProcess("PLAIN_JOB", LApplicationContext.getContainerDataSource(),
            new WrappedJobParameters(new JobParameters()), BatchType.ONDEMAND, parameter, null);
        assertEquals(ApplicationLogLevel.DEBUG, ContextTrace.getLocalContext().getSysLoggingLevel());
        assertEquals(ApplicationLogLevel.ERROR, ContextTrace.getLocalContext().getBizLoggingLevel());
        assertEquals(ApplicationLogLevel.WARN, ContextTrace.getLocalContext().getDBLoggingLevel());
        assertNotNull(header().getDataContainer().get("_BXM_BAT_COMM_"));
    }

    /**
     * Counts the executions of every instance with the given job name by joining the two tables on
     * JOB_INSTANCE_ID.
     */
    private static int executions(String jobName) {
        return TestHost.jdbc().queryForObject("SELECT COUNT(*) FROM BATCH_JOB_EXECUTION E, BATCH_JOB_INSTANCE I"
                + " WHERE E.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID AND I.JOB_NAME = ?", Integer.class, jobName);
    }

    /**
     * The first STEPS_JOB run fails through failNext. -restart without parameters reruns that
     * failed instance with its attempt=restart parameter. For -next, the run takes the last
     * PLAIN_JOB parameters (next=base stays), lets k=2 override k=1 and adds run.id 1 from the
     * incrementer.
     */
    @Test
    void restartRerunsTheFailedExecutionAndNextTakesTheIncrementer() {
        RecordingTasklet.failNext = true;
        assertEquals(1, run("STEPS_JOB", new String[] { "attempt=restart" }));
        RecordingTasklet.failNext = false;
        assertEquals(0, run("STEPS_JOB", new String[0], "-restart"));
        assertEquals("restart", lastParameters().getString("attempt"));
        // MAX(JOB_INSTANCE_ID) is the restarted STEPS_JOB instance; the 2 counts its failed and
        // its restarted execution.
        assertEquals(2, TestHost.jdbc().queryForObject("SELECT COUNT(*) FROM BATCH_JOB_EXECUTION WHERE JOB_INSTANCE_ID ="
                + " (SELECT MAX(JOB_INSTANCE_ID) FROM BATCH_JOB_EXECUTION)", Integer.class));

        assertEquals(0, run("PLAIN_JOB", new String[] { "k=1", "next=base" }));
        assertEquals(0, run("PLAIN_JOB", new String[] { "k=2" }, "-next"));
        assertEquals("2", lastParameters().getString("k"), "command-line values win");
        assertEquals("base", lastParameters().getString("next"));
        assertEquals(1L, lastParameters().getLong("run.id"));
    }

    /**
     * After a failed run nothing is running. -stop therefore returns 1, and -abandon marks the
     * latest execution ABANDONED. Neither option adds an execution.
     */
    @Test
    void stopAndAbandonAreHandledBeforeAnyRun() {
        RecordingTasklet.failNext = true;
        assertEquals(1, run("STEPS_JOB", new String[] { "attempt=abandon" }));
        int before = executions("STEPS_JOB");

        assertEquals(1, run("STEPS_JOB", new String[0], "-stop"), "nothing is running");
        assertEquals(0, run("STEPS_JOB", new String[0], "-abandon"));
        assertEquals("ABANDONED", TestHost.jdbc().queryForObject(
            "SELECT STATUS FROM BATCH_JOB_EXECUTION WHERE JOB_EXECUTION_ID = (SELECT MAX(JOB_EXECUTION_ID) FROM BATCH_JOB_EXECUTION)",
            String.class));
        assertEquals(before, executions("STEPS_JOB"));
    }

    /**
     * The parameters name the DBIO class, its query method, the nested input class (hence the $),
     * the output file and the delimiter. jobIdPrefix DBFILE is set on the JobQuery, so the file
     * gets one line: id and name joined by |.
     */
    @Test
    void dbioQueryIsExportedToADelimitedFile() throws Exception {
        File out = new File(dir, "jobs.txt");
        String[] params = { "dbioName=bxm.batch.dft.bean.JobInfoDbio", "queryId=selectJobs",
            "inDtoName=bxm.batch.dft.bean.JobInfoDbio$JobQuery", "fileName=" + out.getPath(), "delimiter=|",
            "jobIdPrefix=DBFILE" };
        assertEquals(0, run("DBFILE_JOB", params));
        assertEquals("DBFILE_JOB|db to file\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // The step's close released the file: no descriptor of this JVM points at it any more.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(out.getCanonicalFile(), fd.getCanonicalFile(), "output file still open");
        }

        // Without dbioName the step fails, and the ItemStreamException text is stored in the exit
        // message of the latest step execution.
        assertEquals(1, run("DBFILE_JOB", new String[] { "fileName=" + out.getPath(), "queryId=selectJobs" }));
        assertTrue(TestHost.jdbc().queryForObject("SELECT EXIT_MESSAGE FROM BATCH_STEP_EXECUTION WHERE STEP_EXECUTION_ID ="
                + " (SELECT MAX(STEP_EXECUTION_ID) FROM BATCH_STEP_EXECUTION)", String.class)
            .contains("ItemStreamException: dbio name is null or empty."));
    }
}
