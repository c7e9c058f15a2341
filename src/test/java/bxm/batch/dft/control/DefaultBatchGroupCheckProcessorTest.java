/*
 * Tests the job group check. BXM_JOB_GRP_RLTON puts GRP_JOB and GRP_OTHER in group GRP1, and each
 * test's BXM_JOB_GRP row sets GRP1's per-node and per-system limits. Other instances running
 * GRP_OTHER are seeded in BXM_RUNTIME_INSTANCE and F_BATCH_JOB_REGISTRY. Two daemons started once
 * per class supply a JMX URL that answers and one that does not. Checks run either through
 * DefaultBatchPreProcessor.checkIfRunnableBatchGroup or through the processor's loadBatchGroupInfo
 * and batchGroupCheck directly.
 */
package bxm.batch.dft.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BatchJobGroupInfo;
import bxm.batch.core.context.util.BatchCommonUtils;
import bxm.batch.daemon.jmx.BatchDaemon;
import bxm.batch.dft.TestHost;
import bxm.batch.dft.context.DefaultBatchPreProcessor;
import bxm.container.LApplicationContext;

import java.util.Map;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 5: job group limits per node and per system, with other instances probed over JMX. */
class DefaultBatchGroupCheckProcessorTest {

    /**
     * Daemon kept running for the whole class so its service URL answers a probe; stopInstances
     * stops it.
     */
    private static BatchDaemon live;

    /**
     * Service URL of a daemon stopped right after it started, standing for an instance that no
     * longer answers.
     */
    private static String deadUrl;

    /**
     * Host name used after "@" in pid values to mark an instance as running on this machine, as
     * opposed to "otherhost".
     */
    private static String host;

    private final DefaultBatchGroupCheckProcessor processor = new DefaultBatchGroupCheckProcessor();

    private DataSource dataSource;

    @BeforeAll
    static void startInstances() throws Exception {
        live = new BatchDaemon();
        // This second daemon only hands out a service URL; stopping it at once leaves a URL that
        // nothing serves.
        BatchDaemon dead = new BatchDaemon();
        deadUrl = dead.getServiceUrl();
        dead.stop();
        String hostName = BatchCommonUtils.getHostName();
        // Only the first 20 characters are kept, so a 25-character host name becomes its first 20
        // characters and a shorter one stays whole.
        host = hostName.length() > 20 ? hostName.substring(0, 20) : hostName;
    }

    @AfterAll
    static void stopInstances() throws Exception {
        live.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        TestHost.begin("GRP_JOB");
        dataSource = LApplicationContext.getContainerDataSource();
        // Every test starts with no groups, relations, instances or registrations left over from
        // an earlier test.
        for (String table : new String[] { "BXM_JOB_GRP", "BXM_JOB_GRP_RLTON", "BXM_RUNTIME_INSTANCE", "F_BATCH_JOB_REGISTRY" }) {
            TestHost.jdbc().update("DELETE FROM " + table);
        }
        // Both jobs belong to GRP1 in domain TEST, so an instance running GRP_OTHER counts against
        // the group that GRP_JOB checks.
        TestHost.jdbc().update("INSERT INTO BXM_JOB_GRP_RLTON VALUES ('TEST', 'GRP1', 'GRP_JOB')");
        TestHost.jdbc().update("INSERT INTO BXM_JOB_GRP_RLTON VALUES ('TEST', 'GRP1', 'GRP_OTHER')");
    }

    /**
     * Inserts the GRP1 row with use flag 'Y', then the node limit flag and count and the system
     * limit flag and count; group("Y", 1, "N", 0) allows one run per node and sets no system
     * limit.
     */
    private void group(String nodeValid, int nodeCnt, String sysValid, int sysCnt) {
        TestHost.jdbc().update("INSERT INTO BXM_JOB_GRP VALUES ('TEST', 'GRP1', 'group one', ?, ?, ?, ?, 'Y')", nodeValid,
            nodeCnt, sysValid, sysCnt);
    }

    /** Another instance running GRP_OTHER of the group. */
    private void otherInstance(String instanceId, String pid, String url) {
        // The pid has the form number@host, and the registry row then records GRP_OTHER as running
        // in that instance.
        TestHost.jdbc().update("INSERT INTO BXM_RUNTIME_INSTANCE VALUES ('TEST', ?, 'bxm-batch', ?, ?)", instanceId, pid, url);
        TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_REGISTRY VALUES ('TEST', 'GRP_OTHER', ?)", instanceId);
    }

    @Test
    void groupsAreLoadedAndNullWhenNone() throws Exception {
        // With no BXM_JOB_GRP row, the load returns null rather than an empty map.
        assertNull(processor.loadBatchGroupInfo("GRP_JOB", dataSource));
        group("Y", 2, "N", 0);
        Map<String, BatchJobGroupInfo> groups = processor.loadBatchGroupInfo("GRP_JOB", dataSource);
        BatchJobGroupInfo info = groups.get("GRP1");
        assertTrue(info.isUseYn() && info.isNodeMaxExecValidYn() && !info.isSysMaxExecValidYn());
        assertEquals(2, info.getNodeMaxExecCnt());
    }

    @Test
    void groupUnderItsNodeLimitPasses() throws Exception {
        group("Y", 2, "N", 0);
        otherInstance("INST_A", "100@" + host, live.getServiceUrl());
        // The node limit is 2 and one live instance runs GRP_OTHER, so 1 is under 2 and the check
        // returns true.
        assertTrue(new DefaultBatchPreProcessor().checkIfRunnableBatchGroup("GRP_JOB", dataSource, BatchType.GENERAL));
    }

    @Test
    void probeOfALiveInstanceLeavesNoConnectionOpen() throws Exception {
        // A bare RMI connector server on a free loopback port; its connection ids show whether the
        // probe left a JMX client connected.
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("rmi", "127.0.0.1", 0), null, MBeanServerFactory.newMBeanServer());
        server.start();
        try {
            group("Y", 1, "N", 0);
            otherInstance("INST_A", "100@" + host, server.getAddress().toString());
            // With a limit of 1, the answering server counts as a running instance, so the check
            // throws, and the 0 connection ids show that the probe closed its connection.
            assertThrows(IllegalStateException.class,
                () -> new DefaultBatchPreProcessor().checkIfRunnableBatchGroup("GRP_JOB", dataSource, BatchType.GENERAL));
            assertEquals(0, server.getConnectionIds().length);
        } finally {
            server.stop();
        }
    }

    @Test
    void deadSameHostInstanceIsDeletedAndNotCounted() throws Exception {
        group("Y", 1, "N", 0);
        otherInstance("INST_DEAD", "200@" + host, deadUrl);
        // The probe of the dead URL fails and the pid names this host, so the row is removed and
        // not counted: 0 of 1 used and the check passes.
        assertTrue(new DefaultBatchPreProcessor().checkIfRunnableBatchGroup("GRP_JOB", dataSource, BatchType.GENERAL));
        assertEquals(0, TestHost.jdbc().queryForObject("SELECT COUNT(*) FROM BXM_RUNTIME_INSTANCE", Integer.class));
    }

    @Test
    void liveInstanceOrOneOnAnotherHostAtTheLimitIsRefused() throws Exception {
        group("Y", 1, "N", 0);
        otherInstance("INST_A", "100@" + host, live.getServiceUrl());
        assertThrows(IllegalStateException.class,
            () -> new DefaultBatchPreProcessor().checkIfRunnableBatchGroup("GRP_JOB", dataSource, BatchType.GENERAL));
        // The row of an instance that answered stays in place after the refusal.
        assertEquals(1, TestHost.jdbc().queryForObject("SELECT COUNT(*) FROM BXM_RUNTIME_INSTANCE", Integer.class));

        // Second case, a system limit of 2 only: the live INST_A plus INST_B on another host, kept
        // despite its dead URL, make 2, which reaches the limit.
        TestHost.jdbc().update("DELETE FROM BXM_JOB_GRP");
        group("N", 0, "Y", 2);
        otherInstance("INST_B", "300@otherhost", deadUrl);
        BatchJobGroupInfo info = processor.loadBatchGroupInfo("GRP_JOB", dataSource).get("GRP1");
        assertThrows(IllegalStateException.class, () -> processor.batchGroupCheck("GRP_JOB", dataSource, "GRP1", info));
    }

    @Test
    void unusedGroupAndOtherBatchTypesAreNotLimited() throws Exception {
        BatchJobGroupInfo unused = new BatchJobGroupInfo();
        // A default-constructed info imposes no limit, so batchGroupCheck returns false without
        // any group row.
        assertFalse(processor.batchGroupCheck("GRP_JOB", dataSource, "GRP1", unused));
        group("Y", 0, "N", 0);
        // Even with a node limit of 0, an ONDEMAND start is allowed.
        assertTrue(new DefaultBatchPreProcessor().checkIfRunnableBatchGroup("GRP_JOB", dataSource, BatchType.ONDEMAND));
    }
}
