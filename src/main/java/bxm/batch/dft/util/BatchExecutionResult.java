package bxm.batch.dft.util;

import java.util.Date;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;

/**
 * 이용 가능한 JOB의 상태를 확인하기위하여 Job의 실행 정보를 가져오기 위한 객체를 정의함
 * 
 */
public class BatchExecutionResult {
  /**
   * Setters are protected, so only this package or a subclass fills an instance. Unset ids stay 0,
   * and unset dates and statuses stay null.
   */
  private String jobName;
  private long jobInstanceId;
  private long jobExecutionId;
  private Date createTime;
  private Date startTime;
  private Date endTime;
  private BatchStatus batchStatus;
  private ExitStatus exitStatus;

  /**
   * JOB 명을 가져옴.
   * 
   * @return JOB의 명
   */
  public String getJobName() {
    return jobName;
  }

  protected void setJobName(String jobName) {
    this.jobName = jobName;
  }

  /**
   * JOB 인스턴스 ID를 가져옴.
   * 
   * @return Job인스턴스 ID
   */
  public long getJobInstanceId() {
    return jobInstanceId;
  }

  protected void setJobInstanceId(long jobInstanceId) {
    this.jobInstanceId = jobInstanceId;
  }

  /**
   * JOB 실행 ID를 가져옴.
   * 
   * @return Job실행 ID
   */
  public long getJobExecutionId() {
    return jobExecutionId;
  }

  protected void setJobExecutionId(long jobExecutionId) {
    this.jobExecutionId = jobExecutionId;
  }

  /**
   * JOB 생성일시를 가져옴.
   * 
   * @return JOB 생성일시
   */
  public Date getCreateTime() {
    return createTime;
  }

  protected void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  /**
   * JOB 시작일시를 가져옴.
   * 
   * @return JOB 시작일시
   */
  public Date getStartTime() {
    return startTime;
  }

  protected void setStartTime(Date startTime) {
    this.startTime = startTime;
  }


  /**
   * JOB 종료일시를 가져옴.
   * 
   * @return JOB 종료일시
   */
  public Date getEndTime() {
    return endTime;
  }

  protected void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  /**
   * JOB의 상태
   * 
   * @return JOB의 상태
   */
  public BatchStatus getBatchStatus() {
    return batchStatus;
  }

  protected void setBatchStatus(BatchStatus batchStatus) {
    this.batchStatus = batchStatus;
  }

  /**
   * JOB 종료 상태를 가져옴.
   * 
   * @return JOB 종료 상태
   */
  public ExitStatus getExitStatus() {
    return exitStatus;
  }

  protected void setExitStatus(ExitStatus exitStatus) {
    this.exitStatus = exitStatus;
  }

  /**
   * JOB이 시작 되었는지 확인
   * 
   * @return JOB이 시작 여부
   */
  public boolean isRunning() {
    // JOB이 종료하지 않으면 종료 시간은 Null이다.
    if (this.endTime == null) {
      // 종료 상태가 존재 하지만 실행 상태이면 시작
      if (this.exitStatus == null || ExitStatus.UNKNOWN.compareTo(exitStatus) == 0) {
        // A job counts as running only with no end time and an exit status that is null or has the
        // UNKNOWN code. compareTo matches on the exit code rather than equals, so the exit
        // description may differ.
        return true;
      }
    }
    return false;
  }

  /**
   * JOB이 정상 종료 되었는지 확인
   * 
   * @return JOB이 정상 종료 여부
   */
  public boolean isComplted() {
    // 종료 상태가 존재 하지 않으면 실패
    if (this.isRunning() == false && this.exitStatus != null) {
      // 배치 성공 판단은 기 설정된 상수값으로 판단가능
      if (ExitStatus.COMPLETED.compareTo(exitStatus) == 0) {
        // A set end time with code COMPLETED gives true. A null end time with code COMPLETED also
        // gives true, because isRunning treats only a null or UNKNOWN status as running.
        return true;
      }
    }
    return false;
  }

  /**
   * JOB이 비정상 종료 되었는지 확인
   * 
   * @return JOB이 비정상 종료 여부
   */
  public boolean isFailed() {
    // 종료 상태가 존재 하지 않으면 실패
    if (this.isRunning() == false && this.exitStatus != null) {
      // 배치 성공 판단은 기 설정된 상수값으로 판단가능
      if (ExitStatus.COMPLETED.compareTo(exitStatus) == 0) {
        return false;
      }
    }
    // This is always the negation of isComplted, so a running job or a null exit status also
    // returns true here.
    return true;
  }
}
