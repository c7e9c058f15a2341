// Stand-in for the framework's step listener: its parser of per-step commit intervals.
package bxm.batch.core.step;

import java.util.HashMap;
import java.util.Map;

public class BxmDefaultStepListener {

    /** "STEP1=100,STEP2=50" to {STEP1=100, STEP2=50}. */
    public static Map<String, Integer> setCommitIntervalUtil(String commitCfgList) {
        Map<String, Integer> commitIntervals = new HashMap<String, Integer>();
        for (String entry : commitCfgList.split(",")) {
            String[] stepInterval = entry.split("=");
            commitIntervals.put(stepInterval[0].trim(), Integer.valueOf(stepInterval[1].trim()));
        }
        return commitIntervals;
    }
}
