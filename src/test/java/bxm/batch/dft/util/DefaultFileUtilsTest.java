/*
 * Gets each kind of reader or writer from DefaultFileUtils for a file in a temporary directory.
 * Reflection on private fields checks that each stream is bound to that file and holds the
 * encoding, target type, delimiter or pattern mappers it was given. Every stream's execution
 * context key must also start with the job id set by TestHost.begin. Two tests round-trip data:
 * variable-length lines in UTF-16 and one delimited Row.
 */
package bxm.batch.dft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.dft.TestHost;
import bxm.batch.item.file.BatchFlatFileItemReader;
import bxm.batch.item.file.BatchFlatFileItemWriter;
import bxm.batch.item.file.ext.DelimitedFileReader;
import bxm.batch.item.file.ext.DelimitedFileWriter;
import bxm.batch.item.file.ext.PatternMatchingTargetType;
import bxm.omm.root.IOmmObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamSupport;
import org.springframework.core.io.FileSystemResource;

/** Job 17: each getter returns its reader or writer on the file, set up as asked. */
class DefaultFileUtilsTest {

    /** A record of two fields, filled by name. */
    public static class Row implements IOmmObject {
        private static final long serialVersionUID = 1L;
        private String code;
        private String name;

        /**
         * The field "code" fills code; any other name fills name.
         */
        @Override
        public void set(String field, Object value) {
            if ("code".equals(field)) {
                code = (String) value;
            } else {
                name = (String) value;
            }
        }
    }

    /**
     * JUnit supplies a new temporary directory for each test.
     */
    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.begin("FILE_JOB");
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field of that name, because a field may sit in a base class; NoSuchFieldException is thrown
     * once Object has been passed.
     */
    private static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void assertNamedOn(ItemStreamSupport stream, String file) throws Exception {
        // The key must be "FILE_JOB", then 36 hex digits and dashes (the length of a canonical
        // UUID), then ".k".
        assertTrue(stream.getExecutionContextKey("k").matches("FILE_JOB[0-9a-f-]{36}\\.k"),
            stream.getExecutionContextKey("k"));
        // The resource must be a FileSystemResource whose path is the absolute form of the given
        // path; any other type fails the cast.
        assertEquals(new File(file).getAbsolutePath(), ((FileSystemResource) field(stream, "resource")).getPath());
    }

    @Test
    void variableWriterAndReaderCopyLinesInTheGivenEncoding() throws Exception {
        String file = new File(dir, "var.txt").getPath();
        BatchFlatFileItemWriter<String> writer = DefaultFileUtils.getVriableWriter(file, "UTF-16");
        assertNamedOn(writer, file);
        writer.open(new ExecutionContext());
        writer.write(Arrays.asList("첫째 줄", "second"));
        writer.close();
        // Each item ends with "\n", and the Korean text survives the UTF-16 round trip.
        assertEquals("첫째 줄\nsecond\n", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_16));

        BatchFlatFileItemReader<String> reader = DefaultFileUtils.getVriableReader(file, "UTF-16");
        reader.open(new ExecutionContext());
        assertEquals("첫째 줄", reader.read());
        assertEquals("second", reader.read());
        // null marks the end of the file.
        assertNull(reader.read());
        reader.close();
        // The one-argument getter leaves the encoding at UTF-8.
        assertEquals("UTF-8", field(DefaultFileUtils.getVriableReader(file), "encoding"), "no encoding keeps the default");
    }

    @Test
    void delimitedWriterAndReaderMapFieldsInOrder() throws Exception {
        String file = new File(dir, "rows.txt").getPath();
        Row row = new Row();
        row.set("code", "A1");
        row.set("name", "first");
        DelimitedFileWriter<Row> writer = DefaultFileUtils.getDelimitedFileWriter(file, Row.class, "|");
        assertNamedOn(writer, file);
        writer.open(new ExecutionContext());
        writer.write(Collections.singletonList(row));
        writer.close();
        // The fields are written in declared order, code then name, joined by "|" and ended with a
        // newline.
        assertEquals("A1|first\n", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));

        DelimitedFileReader<Row> reader = DefaultFileUtils.getDelimitedFileReader(file, Row.class, "|", "UTF-8");
        reader.open(new ExecutionContext());
        Row read = reader.read();
        reader.close();
        // Reading back fills each field through set by name.
        assertEquals("A1", read.code);
        assertEquals("first", read.name);
    }

    @Test
    void layoutReadersAndWritersHoldTheirSettings() throws Exception {
        String file = new File(dir, "any.dat").getPath();
        // The order matters: index 0 is the fixed reader, 2 the fixed multi-type reader, 3 the
        // delimited multi-type reader and 5 the delimited multi-type writer checked below.
        List<ItemStreamSupport> streams = Arrays.asList(DefaultFileUtils.getFixedFileReader(file, Row.class, "EUC-KR"),
            DefaultFileUtils.getFixedFileWriter(file, Row.class), DefaultFileUtils.getFixedMultiTypeFileReader(file, Row.class),
            DefaultFileUtils.getDelimitedMultiTypeFileReader(file, Row.class, ","),
            DefaultFileUtils.getFixedMultiTypeFileWriter(file, Row.class),
            DefaultFileUtils.getDelimitedMultiTypeFileWriter(file, Row.class, ",", "EUC-KR"),
            DefaultFileUtils.getByteArrayReader(file), DefaultFileUtils.getByteArrayWriter(file),
            DefaultFileUtils.getMovingFileReader(file, "EUC-KR"));
        for (ItemStreamSupport stream : streams) {
            assertNamedOn(stream, file);
        }
        assertEquals("EUC-KR", field(streams.get(0), "encoding"));
        assertEquals(Row.class, field(streams.get(0), "targetType"));
        // The fixed multi-type reader is marked fixed and not delimited, while the delimited one
        // keeps its delimiter and body target type.
        assertEquals(true, field(streams.get(2), "fixed"));
        assertEquals(false, field(streams.get(2), "delimited"));
        assertEquals(true, field(streams.get(3), "delimited"));
        assertEquals(",", field(streams.get(3), "delimiter"));
        assertEquals(Row.class, field(streams.get(3), "bodyTargetType"));
        assertEquals("EUC-KR", field(streams.get(5), "encoding"));

        PatternMatchingTargetType header = new PatternMatchingTargetType("H", 1, (line, number) -> new Row());
        PatternMatchingTargetType body = new PatternMatchingTargetType("B", 1, (line, number) -> new Row());
        // The mappers keep the order of the list passed in, so the second one is the "B" body
        // type.
        List<?> mappers = (List<?>) field(DefaultFileUtils.getPatternMatchingFileReader(file, Arrays.asList(header, body)),
            "patternItemMapper");
        assertEquals(2, mappers.size());
        assertEquals("B", field(mappers.get(1), "pattern"));
        assertEquals(1, field(mappers.get(1), "matchLength"));
        // The reader holds the very item mapper object that the body type holds.
        assertEquals(body.getItemMapper(), field(mappers.get(1), "itemMapper"));
    }
}
