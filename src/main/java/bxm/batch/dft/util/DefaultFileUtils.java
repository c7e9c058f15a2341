package bxm.batch.dft.util;

import bxm.batch.item.file.BatchFlatFileByteArrayReader;
import bxm.batch.item.file.BatchFlatFileByteArrayWriter;
import bxm.batch.item.file.BatchFlatFileItemReader;
import bxm.batch.item.file.BatchFlatFileItemWriter;
import bxm.batch.item.file.BatchMovingFileReader;
import bxm.batch.item.file.ByteArrayReaderObject;
import bxm.batch.item.file.PatternMatchingItemMapper;
import bxm.batch.item.file.ext.DelimitedFileReader;
import bxm.batch.item.file.ext.DelimitedFileWriter;
import bxm.batch.item.file.ext.DelimitedMultiTypeFileReader;
import bxm.batch.item.file.ext.DelimitedMultiTypeFileWriter;
import bxm.batch.item.file.ext.FixedFileReader;
import bxm.batch.item.file.ext.FixedFileWriter;
import bxm.batch.item.file.ext.FixedMultiTypeFileReader;
import bxm.batch.item.file.ext.FixedMultiTypeFileWriter;
import bxm.batch.item.file.ext.PatternMatchingFileReader;
import bxm.batch.item.file.ext.PatternMatchingTargetType;
import bxm.batch.util.BatchUtils;
import bxm.common.util.StringUtils;
import bxm.omm.root.IOmmObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.batch.item.file.mapping.PassThroughLineMapper;
import org.springframework.batch.item.file.transform.PassThroughLineAggregator;
import org.springframework.core.io.FileSystemResource;

/**
 * Batch 대용량 파일 처리를 위한 DataItemStream(Reader, Writer) Util 클래스이다.<br>
 * Reader, Writer의 각각 파일 타입에 따라 접합한 I/O 객체를 반환한다.<br>
 * <br>
 * 
 * BXM에서 제공하는 ByteArray파일의 경우 JobParameters 기능에서 제공하지 않는다.<br>
 *
 */
public class DefaultFileUtils {

  /**
   * FixedFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @return {@link FixedFileReader} the FixedFileReader
   */
  public static <T> FixedFileReader<T> getFixedFileReader(String fileName, Class<T> clazz) {
    // Delegates with a null encoding. The overload applies an encoding only when it has text, so
    // the reader keeps its own default.
    return DefaultFileUtils.getFixedFileReader(fileName, clazz, null);
  }


  /**
   * FixedFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param encoding String the encoding of File
   * @return {@link FixedFileReader} the FixedFileReader
   */
  public static <T> FixedFileReader<T> getFixedFileReader(String fileName, Class<T> clazz,
      String encoding) {
    FixedFileReader<T> reader = new FixedFileReader<T>();
    // The job id plus a random UUID keeps the names of several streams built in one job distinct.
    // The name differs on every call, even for the same file and type.
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    // Only an encoding with text is applied; otherwise the setter is skipped and the default
    // stays.
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    // This only wraps the path. The file is neither opened nor checked for existence here, so a
    // missing file is not detected by this method.
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    reader.setTargetType(clazz);
    return reader;
  }

  /**
   * DelimitedFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @return {@link DelimitedFileReader} the DelimitedFileReader
   */
  public static <T> DelimitedFileReader<T> getDelimitedFileReader(String fileName, Class<T> clazz,
      String delimiter) {
    return DefaultFileUtils.getDelimitedFileReader(fileName, clazz, delimiter, null);
  }

  /**
   * DelimitedFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @param encoding String the encoding of File
   * @return {@link DelimitedFileReader} the DelimitedFileReader
   */
  public static <T> DelimitedFileReader<T> getDelimitedFileReader(String fileName, Class<T> clazz,
      String delimiter, String encoding) {
    DelimitedFileReader<T> reader = new DelimitedFileReader<T>();
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    // The delimiter is passed on as given; no default replaces a null or empty value here.
    reader.setDelimiter(delimiter);
    reader.setTargetType(clazz);
    return reader;
  }

  /**
   * VriableReader를 반환한다.<br>
   * String으로 파일의 한 Record를 읽으며 개별 업무로직에서 Parsing하여야 하는 경우 사용 한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @return {@link BatchFlatFileItemReader} the BatchFlatFileItemReader
   */
  public static BatchFlatFileItemReader<String> getVriableReader(String fileName) {
    return DefaultFileUtils.getVriableReader(fileName, null);
  }

  /**
   * VriableReader를 반환한다.<br>
   * String으로 파일의 한 Record를 읽으며 개별 업무로직에서 Parsing하여야 하는 경우 사용 한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param encoding String the encoding of File
   * @return {@link BatchFlatFileItemReader} the BatchFlatFileItemReader
   */
  public static BatchFlatFileItemReader<String> getVriableReader(String fileName, String encoding) {
    BatchFlatFileItemReader<String> reader = new BatchFlatFileItemReader<String>();
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    // Each line is returned unchanged as a String, so any parsing is left to the business logic
    // that reads it.
    PassThroughLineMapper passThroughLineMapper = new PassThroughLineMapper();
    reader.setLineMapper(passThroughLineMapper);
    return reader;
  }

  /**
   * FixedMultiTypeFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @return {@link FixedMultiTypeFileReader} the FixedMultiTypeFileReader
   */
  public static <T> FixedMultiTypeFileReader<T> getFixedMultiTypeFileReader(String fileName,
      Class<T> clazz) {
    return DefaultFileUtils.getFixedMultiTypeFileReader(fileName, clazz, null);
  }

  /**
   * FixedMultiTypeFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param encoding String the encoding of File
   * @return {@link FixedMultiTypeFileReader} the FixedMultiTypeFileReader
   */
  public static <T> FixedMultiTypeFileReader<T> getFixedMultiTypeFileReader(String fileName,
      Class<T> clazz, String encoding) {
    FixedMultiTypeFileReader<T> reader = new FixedMultiTypeFileReader<T>();
    // Fixed and delimited are always set as an opposite pair. The delimited multi-type reader
    // below sets them the other way round.
    reader.setFixed(true);
    reader.setDelimited(false);
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    // Only the body record type is configured here; the caller's class maps body records.
    reader.setBodyTargetType(clazz);
    return reader;
  }

  /**
   * DelimitedMultiTypeFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @return {@link DelimitedMultiTypeFileReader} the DelimitedMultiTypeFileReader
   */
  public static <T> DelimitedMultiTypeFileReader<T> getDelimitedMultiTypeFileReader(
      String fileName, Class<T> clazz, String delimiter) {
    return DefaultFileUtils.getDelimitedMultiTypeFileReader(fileName, clazz, delimiter, null);
  }

  /**
   * DelimitedMultiTypeFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @param encoding String the encoding of File
   * @return {@link DelimitedMultiTypeFileReader} the DelimitedMultiTypeFileReader
   */
  public static <T> DelimitedMultiTypeFileReader<T> getDelimitedMultiTypeFileReader(
      String fileName, Class<T> clazz, String delimiter, String encoding) {
    DelimitedMultiTypeFileReader<T> reader = new DelimitedMultiTypeFileReader<T>();
    reader.setFixed(false);
    reader.setDelimited(true);
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    // The delimiter is passed on as given, the same as in the single-type delimited reader.
    reader.setDelimiter(delimiter);
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    reader.setBodyTargetType(clazz);
    return reader;
  }

  /**
   * PatternMatchingFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param patternItemType PatternType 패턴 타입
   * @return {@link PatternMatchingFileReader} the PatternMatchingFileReader
   */
  public static <T> PatternMatchingFileReader<T> getPatternMatchingFileReader(String fileName,
      List<PatternMatchingTargetType> patternItemType) {
    // Delegates with a null encoding, so the reader keeps its default encoding.
    return DefaultFileUtils.getPatternMatchingFileReader(fileName, patternItemType, null);
  }

  /**
   * PatternMatchingFileReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param patternItemType PatternType 패턴 타입
   * @param encoding String the encoding of File
   * @return {@link PatternMatchingFileReader} the PatternMatchingFileReader
   */
  public static <T> PatternMatchingFileReader<T> getPatternMatchingFileReader(String fileName,
      List<PatternMatchingTargetType> patternItemType, String encoding) {
    PatternMatchingFileReader<T> reader = new PatternMatchingFileReader<T>();
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);

    // Builds one mapper per target type, in list order, copying its item mapper, pattern and match
    // length. A null list throws NullPointerException in the loop, and an empty list yields a
    // reader with no mappers.
    List<PatternMatchingItemMapper<?>> patternMatchingMapper = new ArrayList<>();
    for (PatternMatchingTargetType type : patternItemType) {
      PatternMatchingItemMapper<IOmmObject> mapper = new PatternMatchingItemMapper<>();
      mapper.setItemMapper(type.getItemMapper());
      mapper.setPattern(type.getPattern());
      mapper.setMatchLength(type.getMatchLength());
      patternMatchingMapper.add(mapper);
    }
    reader.setPatternItemMapper(patternMatchingMapper);

    return reader;
  }

  /**
   * ByteArrayReader를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @return {@link BatchFlatFileByteArrayReader} the BatchFlatFileByteArrayReader
   */
  public static BatchFlatFileByteArrayReader<ByteArrayReaderObject> getByteArrayReader(
      String fileName) {
    // The byte-array reader has no encoding overload. Only its name and resource are set.
    BatchFlatFileByteArrayReader<ByteArrayReaderObject> reader =
        new BatchFlatFileByteArrayReader<ByteArrayReaderObject>();
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    return reader;
  }

  /**
   * MovingFileReader를 반환한다.<br>
   * 파일 이동만 구현하며, File 그자체로 이동만 지원한다.<br>
   * 따라서 필요시 JobParameter에 적절한 설정을 하여주며, 이동 이후 ItemProcessor에서 처리되지 않는 다는 것을 감안하고 사용하여야 한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @return {@link BatchMovingFileReader} the BatchMovingFileReader
   */
  public static BatchMovingFileReader getMovingFileReader(String fileName) {
    return DefaultFileUtils.getMovingFileReader(fileName, null);
  }

  /**
   * MovingFileReader를 반환한다.<br>
   * 파일 이동만 구현하며, File 그자체로 이동만 지원한다.<br>
   * 따라서 필요시 JobParameter에 적절한 설정을 하여주며, 이동 이후 ItemProcessor에서 처리되지 않는 다는 것을 감안하고 사용하여야 한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param encoding String the encoding of File
   * @return {@link BatchMovingFileReader} the BatchMovingFileReader
   */
  public static BatchMovingFileReader getMovingFileReader(String fileName, String encoding) {
    // Unlike the typed readers, no target type or line mapper is set. Only the name, encoding and
    // resource are configured.
    BatchMovingFileReader reader = new BatchMovingFileReader();
    reader.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      reader.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    reader.setResource(resource);
    return reader;
  }



  /**
   * FixedFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @return {@link FixedFileWriter} the FixedFileWriter
   */
  public static <T> FixedFileWriter<T> getFixedFileWriter(String fileName, Class<T> clazz) {
    return DefaultFileUtils.getFixedFileWriter(fileName, clazz, null);
  }

  /**
   * FixedFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param encoding String the encoding of File
   * @return {@link FixedFileWriter} the FixedFileWriter
   */
  public static <T> FixedFileWriter<T> getFixedFileWriter(String fileName, Class<T> clazz,
      String encoding) {
    FixedFileWriter<T> writer = new FixedFileWriter<T>();
    // This uses the same naming rule as the readers: the job id plus a new UUID on every call, so
    // two writers for the same file still get different names.
    writer.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      // Only an encoding with text is applied; a null from the shorter overload keeps the writer's
      // default.
      writer.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    writer.setResource(resource);
    writer.setTargetType(clazz);
    return writer;
  }

  /**
   * DelimitedFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @return {@link DelimitedFileWriter} the DelimitedFileWriter
   */
  public static <T> DelimitedFileWriter<T> getDelimitedFileWriter(String fileName, Class<T> clazz,
      String delimiter) {
    return DefaultFileUtils.getDelimitedFileWriter(fileName, clazz, delimiter, null);
  }

  /**
   * DelimitedFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @param encoding String the encoding of File
   * @return {@link DelimitedFileWriter} the DelimitedFileWriter
   */
  public static <T> DelimitedFileWriter<T> getDelimitedFileWriter(String fileName, Class<T> clazz,
      String delimiter, String encoding) {
    DelimitedFileWriter<T> writer = new DelimitedFileWriter<T>();
    writer.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      writer.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    writer.setResource(resource);
    // The delimiter is passed on as given, with no default for a null or empty value.
    writer.setDelimiter(delimiter);
    writer.setTargetType(clazz);
    return writer;
  }

  /**
   * VriableWriter를 반환한다.<br>
   * LineAggregatior기능만을 활성화한 기능을 제공하며 필요한 기능들은 개별(String) 처리로직에서 구현하여야 한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @return {@link BatchFlatFileItemWriter} the BatchFlatFileItemWriter
   */
  public static BatchFlatFileItemWriter<String> getVriableWriter(String fileName) {
    return DefaultFileUtils.getVriableWriter(fileName, null);
  }

  /**
   * VriableWriter를 반환한다.<br>
   * LineAggregatior기능만을 활성화한 기능을 제공하며 필요한 기능들은 개별(String) 처리로직에서 구현하여야 한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param encoding String the encoding of File
   * @return {@link BatchFlatFileItemWriter} the BatchFlatFileItemWriter
   */
  public static BatchFlatFileItemWriter<String> getVriableWriter(String fileName, String encoding) {
    BatchFlatFileItemWriter<String> writer = new BatchFlatFileItemWriter<String>();
    writer.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      writer.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    writer.setResource(resource);
    // Writes each item's toString() as one line, so the caller must supply fully formatted
    // Strings.
    PassThroughLineAggregator<String> passThroughLineAggregator = new PassThroughLineAggregator<>();
    writer.setLineAggregator(passThroughLineAggregator);
    return writer;
  }

  /**
   * FixedMultiTypeFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @return {@link FixedMultiTypeFileWriter} the FixedMultiTypeFileWriter
   */
  public static <T> FixedMultiTypeFileWriter<T> getFixedMultiTypeFileWriter(String fileName,
      Class<T> clazz) {
    return DefaultFileUtils.getFixedMultiTypeFileWriter(fileName, clazz, null);
  }

  /**
   * FixedMultiTypeFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param encoding String the encoding of File
   * @return {@link FixedMultiTypeFileWriter} the FixedMultiTypeFileWriter
   */
  public static <T> FixedMultiTypeFileWriter<T> getFixedMultiTypeFileWriter(String fileName,
      Class<T> clazz, String encoding) {
    FixedMultiTypeFileWriter<T> writer = new FixedMultiTypeFileWriter<T>();
    writer.setName(BatchUtils.getJobId() + UUID.randomUUID());
    if (StringUtils.hasText(encoding)) {
      writer.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    writer.setResource(resource);
    // The multi-type writer takes setTargetType, whereas the multi-type reader takes
    // setBodyTargetType.
    writer.setTargetType(clazz);
    return writer;
  }

  /**
   * DelimitedMultiTypeFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @return {@link DelimitedMultiTypeFileWriter} the DelimitedMultiTypeFileWriter
   */
  public static <T> DelimitedMultiTypeFileWriter<T> getDelimitedMultiTypeFileWriter(
      String fileName, Class<T> clazz, String delimiter) {
    return DefaultFileUtils.getDelimitedMultiTypeFileWriter(fileName, clazz, delimiter, null);
  }

  /**
   * DelimitedMultiTypeFileWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @param clazz Class VO 객체의 Type
   * @param delimiter String 데이터 분리 기준
   * @param encoding String the encoding of File
   * @return {@link DelimitedMultiTypeFileWriter} the DelimitedMultiTypeFileWriter
   */
  public static <T> DelimitedMultiTypeFileWriter<T> getDelimitedMultiTypeFileWriter(
      String fileName, Class<T> clazz, String delimiter, String encoding) {
    DelimitedMultiTypeFileWriter<T> writer = new DelimitedMultiTypeFileWriter<T>();
    writer.setName(BatchUtils.getJobId() + UUID.randomUUID());
    // The delimiter is set before the encoding and passed on as given, the same as in the
    // delimited multi-type reader.
    writer.setDelimiter(delimiter);
    if (StringUtils.hasText(encoding)) {
      writer.setEncoding(encoding);
    }
    FileSystemResource resource = new FileSystemResource(fileName);
    writer.setResource(resource);
    writer.setTargetType(clazz);
    return writer;
  }

  /**
   * ByteArrayWriter를 반환한다.<br>
   * JobParameters는 JobContext에서 자동적으로 로딩한다.<br>
   * 
   * @param fileName String 파일명
   * @return {@link BatchFlatFileByteArrayWriter} the BatchFlatFileByteArrayWriter
   */
  public static BatchFlatFileByteArrayWriter<byte[]> getByteArrayWriter(String fileName) {
    // The byte-array writer, like the byte-array reader, has no encoding overload and sets only
    // its name and resource.
    BatchFlatFileByteArrayWriter<byte[]> writer = new BatchFlatFileByteArrayWriter<byte[]>();
    writer.setName(BatchUtils.getJobId() + UUID.randomUUID());
    FileSystemResource resource = new FileSystemResource(fileName);
    writer.setResource(resource);
    return writer;
  }
}
