// Stand-in for the framework's exception for a job that is not registered in the domain.
package bxm.batch.core.context;

public class BatchJobNotFoundException extends BxmBatchRuntimeException {

    private static final long serialVersionUID = 1L;

    public BatchJobNotFoundException(String domainId, String jobId) {
        super("Batch job not found. domain id : [" + domainId + "], job id : [" + jobId + "]");
    }
}
