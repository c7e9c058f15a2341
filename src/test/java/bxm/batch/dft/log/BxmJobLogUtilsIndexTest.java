/*
 * Calls setCount, getCount, setAmt and getAmt once each with an index of 0 or 21, just outside the
 * range, and expects IllegalArgumentException; the boundary values themselves are not tried here.
 */
package bxm.batch.dft.log;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Job 12: counts and amounts take indexes 1 to 20 only. */
class BxmJobLogUtilsIndexTest {

    @Test
    void indexOutsideOneToTwentyIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> BxmJobLogUtils.setCount(0, 1L));
        assertThrows(IllegalArgumentException.class, () -> BxmJobLogUtils.getCount(21));
        assertThrows(IllegalArgumentException.class, () -> BxmJobLogUtils.setAmt(21, BigDecimal.ONE));
        assertThrows(IllegalArgumentException.class, () -> BxmJobLogUtils.getAmt(0));
    }
}
