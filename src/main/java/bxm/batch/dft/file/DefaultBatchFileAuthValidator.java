package bxm.batch.dft.file;

import bxm.batch.item.file.BatchFileAuthValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 배치파일 권한 CHECK VALIDATOR 기본 구현체
 * 권한 검사는 수행하지 않고 대상 파일명만 로그로 남긴다.
 *
 */
public class DefaultBatchFileAuthValidator implements BatchFileAuthValidator {

	private Logger logger = LoggerFactory.getLogger(DefaultBatchFileAuthValidator.class);
	
	/**
	 * Never rejects a file: any name, null included, only reaches the debug log.
	 */
	@Override
	public void validateFileAuth(String fileName) {
		logger.debug("File auth check..{}", fileName);
	}

}
