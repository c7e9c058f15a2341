package bxm.batch.dft.context;

/**
 * 배치 작업 수행 도중 배치와 관련된 속성에 대해 관리한다.
 */
public class DefaultBatchCommon {
	// 배치 수행 시작일자
	private String jobStartDate;
	// 배치 수행 시작시간
	private String jobStartTime;

	public String getJobStartDate() {
		return this.jobStartDate;
	}

	/**
	 * Stored as given, with no format or null check.
	 */
	public void setJobStartDate(String jobStartDate) {
		this.jobStartDate = jobStartDate;
	}

	public String getJobStartTime() {
		return this.jobStartTime;
	}

	public void setJobStartTime(String jobStartTime) {
		this.jobStartTime = jobStartTime;
	}
}
