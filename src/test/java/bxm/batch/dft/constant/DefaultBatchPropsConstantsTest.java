/*
 * Tests DefaultBatchPropsConstants.setBatchProperty, which settles the batch system id and this
 * host's node number. The static fields and system properties are shared by the whole process, so
 * tearDown restores them after each test.
 */
package bxm.batch.dft.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bxm.batch.core.context.util.BatchCommonUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 14: the batch system id and node number. */
class DefaultBatchPropsConstantsTest {

    /**
     * The node number key ends with this machine's host name, so the property applies only to this
     * host.
     */
    private final String nodeKey = "bxm.dft.system.node.no." + BatchCommonUtils.getHostName();

    @AfterEach
    void tearDown() {
        System.clearProperty("bxm.dft.system.sys.id");
        System.clearProperty(nodeKey);
        DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID = "";
        DefaultBatchPropsConstants.PROPERTY_NODE_NO = "0";
    }

    /**
     * An empty system id and node 0 count as unset, so CFGSYS and 3 are taken from the system
     * properties.
     */
    @Test
    void systemIdAndNodeNumberComeFromConfigWhenUnset() {
        DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID = "";
        DefaultBatchPropsConstants.PROPERTY_NODE_NO = "0";
        System.setProperty("bxm.dft.system.sys.id", "CFGSYS");
        System.setProperty(nodeKey, "3");

        DefaultBatchPropsConstants.setBatchProperty(true);

        assertEquals("CFGSYS", DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
        assertEquals("3", DefaultBatchPropsConstants.PROPERTY_NODE_NO);
    }

    /**
     * A preset id ARGSYS is kept over the property, and with no node property the node number
     * stays 0.
     */
    @Test
    void argumentSystemIdWinsAndNodeNumberDefaultsToZero() {
        DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID = "ARGSYS";
        DefaultBatchPropsConstants.PROPERTY_NODE_NO = "0";
        System.setProperty("bxm.dft.system.sys.id", "CFGSYS");

        DefaultBatchPropsConstants.setBatchProperty(true);

        assertEquals("ARGSYS", DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
        assertEquals("0", DefaultBatchPropsConstants.PROPERTY_NODE_NO);
    }
}
