/*
 * Calls validateFileAuth with a system file path and with null, and expects neither call to throw.
 */
package bxm.batch.dft.file;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

/** Job 22: the default file authority check never rejects. */
class DefaultBatchFileAuthValidatorTest {

    @Test
    void neverRejects() {
        DefaultBatchFileAuthValidator validator = new DefaultBatchFileAuthValidator();
        assertDoesNotThrow(() -> validator.validateFileAuth("/etc/shadow"));
        assertDoesNotThrow(() -> validator.validateFileAuth(null));
    }
}
