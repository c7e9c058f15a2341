// Stand-in for the framework's batch utilities: the running job's id and unique key, the database type,
// file writers, and the field-by-field mapping of items to delimited lines and back.
package bxm.batch.util;

import bxm.batch.item.file.TransactionalFlatFileItemWriter;
import bxm.batch.support.DatabaseType;
import bxm.common.ContextTrace;
import bxm.omm.root.IOmmObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.core.io.FileSystemResource;

public abstract class BatchUtils {

    public static String getJobId() {
        return ContextTrace.getCurrentContext().getServiceName();
    }

    public static String getBatchUniqueKey() {
        return (String) ContextTrace.getLocalContext().getContextHeader().getDataContainer().get("_BATCH_UNIQUE_KEY_");
    }

    public static DatabaseType getDataBaseType(DataSource dataSource) {
        try (Connection con = dataSource.getConnection()) {
            return DatabaseType.fromProductName(con.getMetaData().getDatabaseProductName());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isOracle(DatabaseType databaseType) {
        return databaseType == DatabaseType.ORACLE;
    }

    public static <T> TransactionalFlatFileItemWriter<T> getDelimitedWriter(String fileName, Class<T> clazz,
            String delimiter) {
        return getDelimitedWriter(fileName, clazz, delimiter, null);
    }

    public static <T> TransactionalFlatFileItemWriter<T> getDelimitedWriter(String fileName, Class<T> clazz,
            String delimiter, String encoding) {
        TransactionalFlatFileItemWriter<T> writer = new TransactionalFlatFileItemWriter<T>(delimiter);
        writer.setName(getJobId() + "." + fileName);
        writer.setResource(new FileSystemResource(fileName));
        if (encoding != null) {
            writer.setEncoding(encoding);
        }
        return writer;
    }

    public static <T> TransactionalFlatFileItemWriter<T> getFixedWriter(String fileName, Class<T> clazz) {
        return getDelimitedWriter(fileName, clazz, "", null);
    }

    public static <T> TransactionalFlatFileItemWriter<T> getFixedWriter(String fileName, Class<T> clazz,
            String encoding) {
        return getDelimitedWriter(fileName, clazz, "", encoding);
    }

    /** The item's field values in declaration order, joined by the delimiter. */
    public static String toLine(Object item, String delimiter) {
        List<String> values = new ArrayList<String>();
        try {
            for (Field field : fields(item.getClass())) {
                Object value = field.get(item);
                values.add(value == null ? "" : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return String.join(delimiter, values);
    }

    /** A new item of the type whose fields, in declaration order, take the tokens. */
    public static <T> T toItem(String[] tokens, Class<T> type) {
        try {
            T item = type.getDeclaredConstructor().newInstance();
            List<Field> fields = fields(type);
            for (int ix = 0; ix < tokens.length && ix < fields.size(); ix++) {
                if (item instanceof IOmmObject) {
                    ((IOmmObject) item).set(fields.get(ix).getName(), tokens[ix]);
                } else {
                    fields.get(ix).set(item, tokens[ix]);
                }
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
