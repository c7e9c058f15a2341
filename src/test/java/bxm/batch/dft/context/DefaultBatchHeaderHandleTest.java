/*
 * Tests DefaultBatchHeaderHandle.initialzeContextHeader, which fills the thread's context header
 * and returns the GUID it settled on. The GUID is taken from a non-empty argument first, then from
 * the header's own GUID, then from the context's. When the context has no header, a new one is
 * created, and its generated GUID goes to both header and context.
 */
package bxm.batch.dft.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.core.launch.support.BatchInitializer;
import bxm.batch.dft.TestHost;
import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.common.ContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.dft.context.DefaultSystemHeader;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Job 13: the context header of a batch is initialised. */
class DefaultBatchHeaderHandleTest {

    /**
     * A given GUID goes to the header but not to the context, whose GUID stays null. The request
     * time set before the call is kept.
     */
    @Test
    void givenGuidGoesToTheHeaderOnlyAndFieldsAreSet() throws Exception {
        DefaultSystemHeader header = TestHost.begin("HEADER_JOB");
        header.setMsgReqDttm("2024010112000000");

        assertEquals("GIVEN", DefaultBatchHeaderHandle.initialzeContextHeader("HEADER_JOB", "GIVEN"));

        ServiceTraceContextImpl context = ContextTrace.getLocalContext();
        assertSame(header, context.getContextHeader());
        assertEquals("GIVEN", header.getGuid());
        assertNull(context.getGUID());
        assertEquals("2024010112000000", header.getMsgReqDttm(), "the first request time is kept");
        assertEquals("HEADER_JOB", header.getUserId());
        assertEquals("HEADER_JOB", header.getTrxCd());
        // The header's toString must show channel Z1, the configured system id and the default
        // locale language. The trailing ", " makes each check match the whole value.
        String fields = header.toString();
        assertTrue(fields.contains("chlType=Z1, "), fields);
        assertTrue(fields.contains("sysCd=" + DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID + ", "), fields);
        assertTrue(fields.contains("langCd=" + Locale.getDefault().getLanguage() + ", "), fields);
    }

    @Test
    void withoutGuidTheHeaderKeepsItsOwnOrTakesTheContextOnes() throws Exception {
        DefaultSystemHeader header = TestHost.begin("HEADER_JOB");
        header.setGuid("OWN");
        assertEquals("OWN", DefaultBatchHeaderHandle.initialzeContextHeader("HEADER_JOB", null));

        TestHost.begin("HEADER_JOB");
        ContextTrace.getLocalContext().setGUID("CONTEXT");
        // An empty string is treated like null, so the context GUID set just before the call is
        // returned.
        assertEquals("CONTEXT", DefaultBatchHeaderHandle.initialzeContextHeader("HEADER_JOB", ""));
    }

    @Test
    void withNoHeaderOneIsCreatedAndAGuidGenerated() throws Exception {
        TestHost.begin("HEADER_JOB");
        BatchInitializer.createServiceTraceContextImpl("HEADER_JOB", new DefaultSystemHeader());
        ServiceTraceContextImpl context = ContextTrace.getLocalContext();
        // Clearing the header forces the path that creates a new header.
        context.setContextHeader(null);

        String guid = DefaultBatchHeaderHandle.initialzeContextHeader("HEADER_JOB", null);

        DefaultSystemHeader header = (DefaultSystemHeader) context.getContextHeader();
        assertNotNull(guid);
        assertEquals(guid, header.getGuid());
        assertEquals(guid, context.getGUID());
        assertNotNull(header.getMsgReqDttm());
    }
}
