/*
 * Reads the rows of one query and writes them to a flat file within a single step. On open, job
 * parameters name a data-access bean, a query method, an optional input object type, the target
 * file and its format. open runs the query once and keeps an iterator over the whole result list.
 * read then serves those rows one at a time, and write hands each chunk to a file writer also
 * built in open. open must run before read or write, and update and close pass through to the file
 * writer, with close also handing the iterator to DasUtils for disconnection.
 */
package bxm.batch.dft.bean;

import bxm.app.Application;
import bxm.batch.BatchApplicationContext;
import bxm.batch.item.file.TransactionalFlatFileItemWriter;
import bxm.batch.util.BatchUtils;
import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.container.support.ApplicationContainerUtils;
import bxm.context.das.DasUtils;
import bxm.omm.root.IOmmObject;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStream;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemWriter;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ParseException;
import org.springframework.batch.item.UnexpectedInputException;

/**
 * 默认的DB，文件批处理
 * 
 */
public class DefaultDBFileCommon implements ItemStream,ItemReader<IOmmObject>, ItemWriter<IOmmObject> {

    /**
     * Set by open from the full query result list and consumed by read.
     */
    private Iterator<IOmmObject> iterator;
    /**
     * Looked up only while null, so a later open reuses the same bean even if dbioName has
     * changed.
     */
    private Object dbioObject;

    /**
     * These parameter names configure the step itself and are excluded when setParameters copies
     * parameters into the input object.
     */
    private String KEY_DBIO_NAME = "dbioName";
    private String KEY_QUERY_ID = "queryId";
    private String KEY_IN_DTO_NAME = "inDtoName";
    private String KEY_FILE_NAME = "fileName";
    private String KEY_ENCODING = "encoding";
    private String KEY_DELIMITER = "delimiter";

    private TransactionalFlatFileItemWriter<IOmmObject> writer;

    /* (non-Javadoc)
     * @see org.springframework.batch.item.ItemStream#open(org.springframework.batch.item.ExecutionContext)
     */
    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        String dbioName = BatchApplicationContext.getJobParameters().getString(KEY_DBIO_NAME);
        String queryId = BatchApplicationContext.getJobParameters().getString(KEY_QUERY_ID);
        String inDtoName = BatchApplicationContext.getJobParameters().getString(KEY_IN_DTO_NAME);
        String fileName = BatchApplicationContext.getJobParameters().getString(KEY_FILE_NAME);
        String encoding = BatchApplicationContext.getJobParameters().getString(KEY_ENCODING);
        String delimiter = BatchApplicationContext.getJobParameters().getString(KEY_DELIMITER);

        // Only dbioName and fileName are checked here. A missing queryId matches no method name
        // and fails at the lookup below.
        if (StringUtils.isEmpty(dbioName)) {
            throw new ItemStreamException("dbio name is null or empty.");
        }

        if (StringUtils.isEmpty(fileName)) {
            throw new ItemStreamException("file name is null or empty.");
        }

        if (dbioObject == null) {
            Class<?> clazz;
            try {
                clazz = getClass(dbioName);
            } catch (Exception e) {
                throw new ItemStreamException(e.getMessage(), e);
            }
            dbioObject = BatchApplicationContext.getBean(clazz);
        }

        Class<?> inDtoClazz = null;
        IOmmObject inOmmObject = null;
        // The input object is optional, and without it the query method is invoked with no
        // arguments.
        if (StringUtils.hasText(inDtoName)) {
            try {
                inDtoClazz = getClass(inDtoName);
                inOmmObject = (IOmmObject) inDtoClazz.newInstance();
            } catch (Exception e) {
                throw new ItemStreamException(e.getMessage(), e);
            }
        }

        try {
            Method[] methods = dbioObject.getClass().getMethods();
            Method dbioMethod = null;
            // The first public method whose name matches is taken. With overloaded names, the
            // choice depends on the order getMethods returns, which is unspecified.
            for (Method method : methods) {
                if (method.getName().equals(queryId)) {
                    dbioMethod = method;
                    break;
                }
            }
            if (dbioMethod == null) {
                throw new ItemStreamException("not found dbio sql id : " + queryId);
            }

            dbioMethod.setAccessible(true);

            if (inOmmObject == null) {
                // The unchecked cast assumes the method returns a list, and a null result fails on
                // iterator() and is rethrown as ItemStreamException.
                List<IOmmObject> result = (List<IOmmObject>) dbioMethod.invoke(dbioObject);
                iterator = result.iterator();
            } else {
                inOmmObject = setParameters(inOmmObject);

                List<IOmmObject> result = (List<IOmmObject>) dbioMethod.invoke(dbioObject, inOmmObject);
                iterator = result.iterator();
            }
        } catch (Exception e) {
            // Also re-wraps the ItemStreamException thrown for a missing method.
            throw new ItemStreamException(e.getMessage(), e);
        }

        // A delimiter with text selects a delimited writer and otherwise a fixed-width writer is
        // used. The encoding is passed only when it has text.
        if (StringUtils.hasText(delimiter)) {
            if (StringUtils.hasText(encoding)) {
                writer = BatchUtils.getDelimitedWriter(fileName, IOmmObject.class, delimiter, encoding);
            } else {
                writer = BatchUtils.getDelimitedWriter(fileName, IOmmObject.class, delimiter);
            }
        } else {
            if (StringUtils.hasText(encoding)) {
                writer = BatchUtils.getFixedWriter(fileName, IOmmObject.class, encoding);
            } else {
                writer = BatchUtils.getFixedWriter(fileName, IOmmObject.class);
            }
        }

        // The writer is opened with the step's execution context so its state follows the step.
        writer.open(executionContext);
    }

    /**
     * Loads a class through the class loader of the current application.
     * 
     * @param className fully qualified class name
     * @return the loaded class
     * @throws Exception if the class cannot be loaded
     */
    private Class<?> getClass(String className) throws Exception {
        // Names taken from job parameters are resolved by the current application's own class
        // loader rather than this class's loader.
        String appName = ContextTrace.getCurrentContext().getApplicationName();

        Application application = ApplicationContainerUtils.getApplicationContainer().lookupApplication(appName);

        return application.getClassLoaderRef().getClassLoader().loadClass(className);
    }

    /**
     * Copies all job parameters except the reserved keys into the input object.
     * 
     * @param inOmmObject input object of the dbio query
     * @return the filled input object
     */
    private IOmmObject setParameters(IOmmObject inOmmObject) {
        JobParameters jobParameters = BatchApplicationContext.getJobParameters();
        for (String key : jobParameters.getParameters().keySet()) {
            // For example, with dbioName, queryId, fileName and custId=100, only custId is set, to
            // the string "100", since every value is copied through getString.
            if (!KEY_DBIO_NAME.equals(key) && !KEY_QUERY_ID.equals(key) && !KEY_IN_DTO_NAME.equals(key)
                    && !KEY_FILE_NAME.equals(key) && !KEY_DELIMITER.equals(key) && !KEY_ENCODING.equals(key)) {
                inOmmObject.set(key, jobParameters.getString(key));
            }
        }
        return inOmmObject;
    }

    /* (non-Javadoc)
     * @see org.springframework.batch.item.ItemReader#read()
     */
    @Override
    public IOmmObject read() throws Exception, UnexpectedInputException, ParseException, NonTransientResourceException {
        // Returning null tells the step that input is exhausted.
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.springframework.batch.item.ItemWriter#write(java.util.List)
     */
    @Override
    public void write(List<? extends IOmmObject> items) throws Exception {
        writer.write(items);
    }

    /* (non-Javadoc)
     * @see org.springframework.batch.item.ItemStream#update(org.springframework.batch.item.ExecutionContext)
     */
    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {
        // The null check covers an open that failed before the writer was created.
        if (writer != null) {
            writer.update(executionContext);
        }
    }

    /* (non-Javadoc)
     * @see org.springframework.batch.item.ItemStream#close()
     */
    @Override
    public void close() throws ItemStreamException {
        // The iterator is released even when no writer was created.
        DasUtils.disconnectDasExecutor(this.iterator);
        if (writer != null) {
            writer.close();
        }
    }

}
