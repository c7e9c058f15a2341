package bxm.batch.dft.constant;

import bxm.batch.core.context.util.BatchCommonUtils;
import bxm.common.util.StringUtils;
import bxm.dft.common.config.DefaultConfig;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch에서 사용하는 공통적인 프로퍼티 정보를 정의한다.
 */
public class DefaultBatchPropsConstants {
	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchPropsConstants.class);
	// 시스템 id
	public static String PROPERTY_BAT_SYS_ID;
	// 노드 번호
	public static String PROPERTY_NODE_NO;
	// 인코딩 - 메모리 상의 문자열 처리를 위한 기본 인코딩 설정값
	public static String DEFAULT_ENCODING;
	// 서비스 익스큐터 개수
	public static int PROPERTY_SERVCE_EXECUTOR_CNT;
	// 시스템 코드 프로퍼티 명
	private static String NAME_BAT_SYS_ID = "bxm.system.sys.id";
	// 서비스 익스큐터 개수 프로퍼티 명
	public static String NAME_REMOTE_SVC_EXECUTOR = "batch.executor.cnt";
	// Default commit interval value
	public static final int DEFAULT_COMMIT_INTERVAL_VALUE = 1;
	// Stand-Alone Default
	public static final int DEFAULT_STNDALONE_EXECUTOR_CNT = 10;
	// On-Demand Default
	public static final int DEFAULT_ONDEMAND_EXECUTOR_CNT = 30;

	static {
		// JVM 시스템 프로퍼티(bxm.system.sys.id)로 전달된 값을 사용
		PROPERTY_BAT_SYS_ID = StringUtils.isEmpty(System.getProperty(NAME_BAT_SYS_ID)) ? "" : System.getProperty(NAME_BAT_SYS_ID);
		// "0" is treated as unset by setBatchProperty, so a host-specific node number is looked up
		// in config.
		PROPERTY_NODE_NO = "0";
		// Fixed once at class load from the JVM default charset and not re-read later.
		DEFAULT_ENCODING = Charset.defaultCharset().name();
	}
	
	/**
	 * 시스템 프로퍼티 정보를 설정한다.
	 * 값이 설정되지 않은 경우 설정 정보에서 읽어온다.
	 * <pre>
	 * <b>Argument</b>
	 *    -Dbxm.system.sys.id: System ID
	 * <b>Config</b>
	 *    bxm.dft.system.sys.id: System ID
	 *    bxm.dft.system.node.no.[호스트명]: 노드 번호
	 * </pre>
	 * 
	 * @param isCommand commad + yml 옵션으로 사용하는 경우 true
	 */
	public static void setBatchProperty(boolean isCommand) {
		// A value passed with -Dbxm.system.sys.id wins, and config is read only when it is empty.
		// If neither supplies a value, the ID stays "".
		if(StringUtils.isEmpty(PROPERTY_BAT_SYS_ID)) {
			String sysId = DefaultConfig.get("bxm.dft.system.sys.id");
			PROPERTY_BAT_SYS_ID = StringUtils.isEmpty(sysId) ? "" : sysId;
		}
		// An explicit node number of 0 is indistinguishable from unset. Example: on host batch01
		// the key read is bxm.dft.system.node.no.batch01.
		if(StringUtils.isEmpty(PROPERTY_NODE_NO) || "0".equals(PROPERTY_NODE_NO)) {
			String nodeNo = DefaultConfig.get("bxm.dft.system.node.no."+BatchCommonUtils.getHostName());
			// A missing entry falls back to "0", so the next call looks the entry up again.
			PROPERTY_NODE_NO = StringUtils.isEmpty(nodeNo) ? "0" : nodeNo;
		}
	}
	
	/**
	 * 현재 설정된 Property 정보를 출력한다.
	 */
	private static void loggingProperty() {
		if(logger.isDebugEnabled()) {
			logger.debug("---------------------------------------------------------------");
			logger.debug("- Batch Propery Info ");
			logger.debug("---------------------------------------------------------------");
			logger.debug("- {} : {}", NAME_BAT_SYS_ID, PROPERTY_BAT_SYS_ID);
			logger.debug("- {} : {}", "node.name(no)", PROPERTY_NODE_NO);
			logger.debug("- {} : {}", "encoding", DEFAULT_ENCODING);
			logger.debug("---------------------------------------------------------------");
		}
	}
}
