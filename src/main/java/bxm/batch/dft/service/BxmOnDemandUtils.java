/*
 * Starts a batch job on an on-demand container, trying each configured URL in turn until one
 * reports EXECUTING. The current header's GUID is appended as a guid= parameter, linking the
 * started job to the caller. Any other outcome, including having no URLs, ends in
 * IllegalStateException.
 */
package bxm.batch.dft.service;

import bxm.batch.dft.context.DefaultBatchApplicationContext;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.OnDemandCommandOption;
import bxm.container.OnDemandStatus;
import bxm.container.RemoteContainerServiceExecutor;
import bxm.dft.context.DefaultSystemHeader;

import java.net.URL;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OnDemand 컨테이너에 배치를 실행한다.
 */
public class BxmOnDemandUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(BxmOnDemandUtils.class);
	
	
	/**
	 * OnDemand Util
	 * <p>
	 * 배치수행시 온디멘드를 호출하여 실행함.
	 * </p>
	 * @param batJobId 수행할 배치 JOB ID
	 * @param parameters 매개변수
	 * @param opts OnDemand Option
	 * @throws Exception 기타 예외
	 */
	public static void startBatch(String batJobId, String[] parameters, Set<OnDemandCommandOption> opts) throws Exception {
		
		// A running context header is required for both the GUID and the domain id.
		DefaultSystemHeader cheader = DefaultBatchApplicationContext.getCurrentSystemHeader();
		
		if(cheader == null)
			throw new IllegalStateException("current system header not found.");
		
		// Parameters ["a=1"] become ["a=1", "guid=" plus the current GUID].
		String[] addedParams = StringUtils.addStringToArray(parameters, "guid="+cheader.getGuid());
		OnDemandStatus onDemandStatus = null;
		URL url = null;
		DataSource dataSource = ApplicationContextTrace.getCurrentApplication().getContainerDataSource();
		int totCnt = OnDemandBatchUrlImpl.getOnDemandBatchUrlCount(dataSource.getConnection());
		String domainId = cheader.getDomainId();
		// Positions are 1-based, running from 1 to the URL count.
		for(int curCnt=1;curCnt <= totCnt;curCnt++) {
			try {
				// Each lookup is given its own new connection from the container data source.
				url = OnDemandBatchUrlImpl.getOnDemandBatchUrl(dataSource.getConnection(),totCnt, curCnt);
				logger.debug("Ondemand batch start.. batch domain id : [{}], job id : [{}], call url : [{}:{}{}]", 
						domainId,batJobId,url.getHost(),url.getPort(),url.getPath());
				onDemandStatus = RemoteContainerServiceExecutor.startBatch(url,domainId, batJobId, addedParams, opts);				
				if(OnDemandStatus.EXECUTING.equals(onDemandStatus))
					break;
			} catch(Exception e) {
				// A failed start is logged and the next URL is tried, so one unreachable container
				// does not stop the loop.
				logger.error("Ondemand batch call is failed. {}", e.getMessage(),e);
			}
		}
		
		//수행상태가 작업수행중이 아니면 예외처리
		if(onDemandStatus != null 
				&& OnDemandStatus.EXECUTING.compareTo(onDemandStatus) == 0) {
			return;
		}
		
		if(onDemandStatus != null)
			logger.error("OnDemand Status : {}",onDemandStatus);
		
		throw new IllegalStateException("could not execute ondemand batch");
	}
	

}
