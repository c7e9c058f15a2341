/*
 * Tests BatchBizDateLoad. The two-argument form loads the business date from the data source, the
 * form with a date stores that date, and the form with a date and a header returns null for an
 * invalid date. In both invalid cases the BusinessDate already in the header's data container
 * stays in place.
 */
package bxm.batch.dft.bizdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.dft.TestHost;
import bxm.batch.dft.context.DefaultBatchApplicationContext;
import bxm.container.LApplicationContext;
import bxm.dft.context.DefaultSystemHeader;
import bxm.dft.defs.CommDataContainerDefinitions;
import bxm.dft.util.BusinessDate;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Job 15: the business date is loaded and stored on the header. */
class BatchBizDateLoadTest {

    @Test
    void loadsFromTheDataSourceOrTheGivenDate() throws Exception {
        TestHost.begin("BIZDATE_JOB");
        assertTrue(BatchBizDateLoad.loadBatchBizDate(LApplicationContext.getContainerDataSource()));
        // The date loaded from the data source is expected to equal today's date in yyyyMMdd form.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
            DefaultBatchApplicationContext.getCurrentBusinessDate().getBizDt());

        // 20240229 is valid because 2024 is a leap year.
        assertTrue(BatchBizDateLoad.loadBatchBizDate(LApplicationContext.getContainerDataSource(), "20240229"));
        assertEquals("20240229", DefaultBatchApplicationContext.getCurrentBusinessDate().getBizDt());
    }

    @Test
    void invalidDateGivesNullAndStoresNothing() throws Exception {
        DefaultSystemHeader header = TestHost.begin("BIZDATE_JOB");
        BusinessDate earlier = new BusinessDate("20240101");
        header.getDataContainer().put(CommDataContainerDefinitions.BXM_BIZ_DATE, earlier);

        // 20230230 is not a real date: the header overload returns null, and the boolean overload
        // below returns false.
        assertNull(BatchBizDateLoad.loadBatchBizDate(LApplicationContext.getContainerDataSource(), "20230230", header));
        assertEquals(earlier, header.getDataContainer().get(CommDataContainerDefinitions.BXM_BIZ_DATE));

        assertFalse(BatchBizDateLoad.loadBatchBizDate(LApplicationContext.getContainerDataSource(), "20230230"));
        assertEquals(earlier, header.getDataContainer().get(CommDataContainerDefinitions.BXM_BIZ_DATE));
    }
}
