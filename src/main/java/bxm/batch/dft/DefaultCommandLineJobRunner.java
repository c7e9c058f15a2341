/*
 * Runs one batch job from the command line by turning its arguments, plus extra lines piped on
 * stdin, into an application home, application name, job identifier, job parameters, option flags
 * and system properties. main sorts each argument into one of these groups and passes them to
 * start. start applies the system properties, builds the container and request header, initializes
 * the context and handles the options. It then resolves restart or next parameters, registers a
 * shutdown hook and launches the job through the batch job executor. The process exit code comes
 * from the exit code mapper, which the job.exitcode system property can remap, and any failure
 * inside start yields the code for FAILED.
 */
package bxm.batch.dft;

import bxm.app.LightweightApplicationContext;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.JobExecutor;
import bxm.batch.core.context.control.DefaultLogLevel;
import bxm.batch.core.context.util.BatchCommonUtils;
import bxm.batch.core.launch.support.AbstractJobRunner;
import bxm.batch.core.launch.support.BatchInitializer;
import bxm.batch.core.launch.support.CommandLineJobRunner;
import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.common.ContextTrace;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.impl.EsSLF4JLogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.launch.JobExecutionNotFailedException;
import org.springframework.batch.core.launch.support.SimpleJvmExitCodeMapper;

/**
 * 默认的BXM批处理框架commandline启动器
 * 
 */
public class DefaultCommandLineJobRunner extends AbstractJobRunner {

    /** Logger */
    protected static final Logger logger = LoggerFactory.getLogger(CommandLineJobRunner.class);

    /** 系统属性前缀 */
    private static final String SYS_PROP_SET = "-sysPropSet:";

    /** JOB调度ID */
    public static final String BXM_SCHEDULE_ID = "_bxmScheduleId_";

    /** 批处理exitcode系统参数名 */
    private static final String JOB_EXITCODE = "job.exitcode";


    /** Valid options for command line */
    private static final List<String> VALID_OPTS = Arrays
        .asList(new String[] { "-restart", "-next", "-stop", "-abandon", "-resume", "-suspend" });

    static {
        /**
         * 设置es logger
         */
        System.setProperty("org.apache.commons.logging.LogFactory", EsSLF4JLogFactory.class.getName());
    }

    /**
     * Command line entry point: parses the arguments (and any extra ones
     * from stdin) and launches the job.
     * 
     * @param args command line arguments
     * @throws Exception if anything goes wrong
     */
    public static void main(String[] args) throws Exception {

        DefaultCommandLineJobRunner command = new DefaultCommandLineJobRunner();

        // Copied into a mutable list because Arrays.asList is fixed-size, and stdin lines must be
        // appended after the command-line arguments.
        List<String> newargs = new ArrayList<String>(Arrays.asList(args));

        try {
            // Read additional arguments from stdin, skipping comment lines
            if (System.in.available() > 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                String line = "";
                // Reading stops at end of stream or at the first empty line. Lines starting with #
                // and whitespace-only lines are skipped but do not end the reading.
                while ((line = reader.readLine()) != null && StringUtils.hasLength(line)) {
                    if (!line.startsWith("#") && StringUtils.hasText(line)) {
                        logger.debug("Stdin arg: " + line);
                        newargs.add(line);
                    }
                }
            }
        } catch (IOException e) {
            // A stdin failure is only logged, and parsing continues with the command-line
            // arguments alone.
            logger.warn("Could not access stdin (maybe a platform Limitation");
            logger.debug(e.getMessage(), e);
        }

        Set<String> opts = new HashSet<String>();
        List<String> params = new ArrayList<String>();
        List<String> sysProps = new ArrayList<String>();

        int count = 0;
        String applicationLocation = null;
        String applicationName = null;
        String jobIdentifier = null;

        boolean setProp = false;
        // Recognized options and -set flags may appear anywhere, and every other argument is
        // positional. For example, "home app JOB1 a=1 -next" gives location home, name app,
        // identifier JOB1, parameters [a=1] and options {-next}.
        for (String arg : newargs) {
            if (arg.startsWith(SYS_PROP_SET)) {
                // Only an argument that splits into exactly two parts is kept. One with nothing
                // after the prefix, or containing the prefix a second time, is ignored.
                if (arg.split(SYS_PROP_SET).length == 2) {
                    sysProps.add(arg.split(SYS_PROP_SET)[1]);
                }
            } else if (VALID_OPTS.contains(arg)) {
                opts.add(arg);
            } else if (arg.startsWith("-set")) {
                opts.add(arg);
                setProp = true;
            } else {
                switch (count) {
                case 0:
                    applicationLocation = arg;
                    break;
                case 1:
                    applicationName = arg;
                    break;
                case 2:
                    jobIdentifier = arg;
                    break;
                default:
                    params.add(arg);
                    break;
                }
                count++;
            }
        }

        // Only the second and third positional values are checked, because a job identifier can
        // only be set after the location and name have been filled.
        if (applicationName == null || jobIdentifier == null) {
            String message = "At least 3 argements are required : appHome, applicationName,jobIdentifier.";
            logger.error(message);
            CommandLineJobRunner.message = message;
            command.exit(1);
        }

        String[] parameters = params.toArray(new String[params.size()]);
        String[] sysPropsStrs = sysProps.toArray(new String[sysProps.size()]);

        // The value start returns becomes the process exit code.
        int result = command.start(applicationLocation, applicationName, jobIdentifier, parameters, sysPropsStrs, opts,
                setProp);

        command.exit(result);
    }

    /**
     * Returns the process exit code for one job run and does not throw, because every Throwable is
     * caught and mapped to the FAILED exit code.
     */
    int start(String applicationLocation,
              String applicationName,
              String jobIdentifier,
              String[] parameters,
              String[] sysPropsStrs,
              Set<String> opts,
              boolean setProps) {
        // Starts as the identifier and is replaced by the stored job name when -restart finds an
        // earlier execution.
        String jobName = jobIdentifier;
        try {
            // -sysPropSet:k=v 로 전달된 값을 시스템 속성으로 적용한다.
            for (String sysProp : sysPropsStrs) {
                // The limit of 2 keeps any further '=' in the value, so "a=b=c" sets a to "b=c".
                // Entries without '=' are skipped.
                String[] keyValue = sysProp.split("=", 2);
                if (keyValue.length == 2) {
                    System.setProperty(keyValue[0], keyValue[1]);
                }
            }
            // command 기동이므로 시스템 ID, 노드 번호를 설정 정보에서 읽어온다.
            DefaultBatchPropsConstants.setBatchProperty(true);

            //create application container
            ApplicationContainer container = BatchInitializer.createContainer(applicationLocation, jobIdentifier);

            //create context header
            ContextHeader cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader()
                .loadClass(container.getRequestHeaderClassName()).newInstance();

            //set addr
            cHeader.setRemoteAddr(InetAddress.getLocalHost().getHostAddress());

            //set user
            ((IOmmObject) cHeader).set("userId", jobIdentifier);
            // set locale
            Locale locale = Locale.getDefault();
            cHeader.setLocale(locale);

            // if scheduleId exist, put to datacontainer of context header
            String scheduleId = System.getenv("SCHEDULE_EXEC_ID");
            // The header entry is added only when the variable has text, but scheduleId, possibly
            // null, is still passed to the executor.
            if (StringUtils.hasText(scheduleId)) {
                cHeader.getDataContainer().put("_SCHEDULE_EXEC_ID_", scheduleId);
            }

            // generate batchUniqueKey and put to datacontainer of context header
            String batchUniqueKey = BatchCommonUtils.generateBatchUniqueKey(jobIdentifier);

            cHeader.getDataContainer().put("_BATCH_UNIQUE_KEY_", batchUniqueKey);

            //create context
            LightweightApplicationContext context = BatchInitializer.initializeContext(applicationLocation,
                    applicationName, jobIdentifier, opts, setProps, this, cHeader, parameters);

            //create job parameters
            JobParameters jobParameters = getJobParameters(parameters);

            // Rejects raw parameters that produced no job parameters at all. An empty raw list is
            // allowed.
            Assert.isTrue(
                parameters == null || parameters.length == 0 || !jobParameters.isEmpty(),
                "Invalid JobParameters " + Arrays.asList(parameters)
                        + ". If parameters are provided they should be in the form name = value (no whitespace).");

            // Any result other than EXIT_SKIP ends the run with that code, and only EXIT_SKIP goes
            // on to launch the job.
            int result = executeOptions(jobIdentifier, opts, jobParameters, parameters, setProps);
            if (result != EXIT_SKIP) {
                return result;
            }
            // A restart discards the command-line parameters and reuses the parameters and job
            // name of the last failed execution. If there is none, the exception is caught below
            // and FAILED is returned.
            if (opts.contains("-restart")) {
                JobExecution jobExecution = getLastFailedJobExecution(jobIdentifier);
                if (jobExecution == null) {
                    throw new JobExecutionNotFailedException("No failed or stopped execution found for job = "
                            + jobIdentifier);
                }
                jobParameters = jobExecution.getJobParameters();
                jobName = jobExecution.getJobInstance().getJobName();
            }

            //get job instance
            Job job = BatchInitializer.getJob(context, jobName);

            // Next parameters go into the map first and command-line values then overwrite the
            // same keys. For example, a next run.id=5 and a command-line run.id=9 give 9.
            if (opts.contains("-next")) {
                JobParameters nextParameters = getNextJobParameters(job);
                Map<String, JobParameter> map = new HashMap<String, JobParameter>(nextParameters.getParameters());
                map.putAll(jobParameters.getParameters());
                jobParameters = new JobParameters(map);
            }

            //put job parameters to request header context
            cHeader.getDataContainer().put("BIZ_PARAMS", jobParameters);

            // 创建业务Context
            BatchInitializer.createServiceTraceContextImpl(jobName, cHeader);

            // 将日志级别设置入ContextHeader
            DefaultLogLevel defaultLogLevel = new DefaultLogLevel();
            // The three levels are read from the current local trace context and stored in the
            // header so the launched job carries them.
            defaultLogLevel.setSysLogLevel(ContextTrace.getLocalContext().getSysLoggingLevel());
            defaultLogLevel.setBizLogLevel(ContextTrace.getLocalContext().getBizLoggingLevel());
            defaultLogLevel.setDBLogLevel(ContextTrace.getLocalContext().getDBLoggingLevel());
            cHeader.getDataContainer().put("_DEFAULT_LOGLEVEL_", defaultLogLevel);

            // default error code for batch jobs
            BxmBatchConstants.BATCH_DEFAULT_ERROR_CODE = "BXME30000";

            // The hook calls destory on the context before container shutdown, and the anonymous
            // class can capture context only because it is never reassigned.
            ApplicationContainerLoader.registerBeforeShutdownHook(new Runnable() {
                @Override
                public void run() {
                    destory(context);
                }
            });

            // launch
            JobExecutor jobExecutor = BatchApplicationContainer.getJobExecutor();

            // Launches with the same header that carries the parameters, unique key and log levels
            // gathered above.
            JobExecution jobExecution = jobExecutor.jobExecute(launcher, container,
                    ApplicationContextTrace.getCurrentApplication(), job, jobParameters, BatchType.GENERAL, false,
                    null, scheduleId, cHeader, null);

            // 自动获取系统参数值，获取失败直接忽略
            try {
                // The expected format is "STATUS,code;STATUS,code". For example,
                // "COMPLETED,0;FAILED,3" maps FAILED to 3. The map is applied only when the mapper
                // is a SimpleJvmExitCodeMapper.
                String jobExitCode = System.getProperty(JOB_EXITCODE);
                if (StringUtils.hasText(jobExitCode) && (exitCodeMapper instanceof SimpleJvmExitCodeMapper)) {
                    Map<String, Integer> mapper = new HashMap<String, Integer>();
                    String[] exitCodeStrs = jobExitCode.split(";");
                    for (String exitCodeStr : exitCodeStrs) {
                        String[] exitCode = exitCodeStr.split(",");
                        mapper.put(exitCode[0], Integer.parseInt(exitCode[1]));
                    }
                    ((SimpleJvmExitCodeMapper) exitCodeMapper).setMapping(mapper);
                }
            } catch (Exception e) {
                // A malformed entry throws before setMapping runs, so the mapper keeps its
                // previous mapping and the job result still stands.
                logger.error(e.getMessage(), e);
            }

            // The exit status string of the finished execution is converted to the numeric process
            // code.
            return exitCodeMapper.intValue(jobExecution.getExitStatus().getExitCode());
        } catch (Throwable th) {
            // Catches Errors as well as exceptions, records the message on CommandLineJobRunner
            // and returns the code for FAILED.
            String message = "Job Terminated in error: " + th.getMessage();
            logger.error(message, th);
            CommandLineJobRunner.message = message;
            return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
        }
    }

}
