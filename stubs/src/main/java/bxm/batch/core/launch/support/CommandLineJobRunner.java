// Stand-in for the framework's command-line runner: only its last message and its logger name are used.
package bxm.batch.core.launch.support;

public class CommandLineJobRunner {

    /** The last error message of a command-line run. */
    public static String message;
}
