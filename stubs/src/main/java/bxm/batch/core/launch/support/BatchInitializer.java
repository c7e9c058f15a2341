// Stand-in for the framework's batch start-up: builds the container from <appHome>/container.properties
// (H2 DataSource, start-up scripts) and loads a job's Spring XML from <appHome>/<app>/<jobId>.xml under a
// parent context with the Spring Batch JDBC repository, launcher and explorer.
package bxm.batch.core.launch.support;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.common.ContextTrace;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.omm.root.IOmmObject;
import bxm.request.ContextHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.explore.support.JobExplorerFactoryBean;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.JobRepositoryFactoryBean;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public abstract class BatchInitializer {

    public static ApplicationContainer createContainer(String appHome, String jobId) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(appHome, "container.properties"))) {
            props.load(in);
        }
        DataSource dataSource = new DriverManagerDataSource(props.getProperty("jdbc.url"),
            props.getProperty("jdbc.user", ""), props.getProperty("jdbc.password", ""));
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        // Scripts run at every start; statements on objects that already exist fail and are skipped.
        populator.setContinueOnError(true);
        for (String script : props.getProperty("init.scripts", "").split(",")) {
            script = script.trim();
            if (script.startsWith("classpath:")) {
                populator.addScript(new ClassPathResource(script.substring("classpath:".length())));
            } else if (!script.isEmpty()) {
                populator.addScript(new FileSystemResource(new File(appHome, script)));
            }
        }
        populator.execute(dataSource);
        ApplicationContainer container = new ApplicationContainer(props.getProperty("domain.id"),
            props.getProperty("framework.instance.id"), dataSource,
            BatchApplicationContainer.getClassName("request.header.class"));
        ApplicationContainerLoader.setCurrentApplicationContainer(container);
        return container;
    }

    public static LightweightApplicationContext initializeContext(String appHome, String applicationName,
            String jobId, Set<String> opts, boolean setProps, AbstractJobRunner runner, ContextHeader header,
            String[] parameters) throws Exception {
        ApplicationContainer container = ApplicationContainerLoader.getCurrentApplicationContainer();
        DataSource dataSource = container.getDataSoruce();
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);

        JobRepositoryFactoryBean repositoryFactory = new JobRepositoryFactoryBean();
        repositoryFactory.setDataSource(dataSource);
        repositoryFactory.setTransactionManager(transactionManager);
        repositoryFactory.afterPropertiesSet();
        JobRepository jobRepository = repositoryFactory.getObject();

        SimpleJobLauncher launcher = new SimpleJobLauncher();
        launcher.setJobRepository(jobRepository);
        launcher.afterPropertiesSet();

        JobExplorerFactoryBean explorerFactory = new JobExplorerFactoryBean();
        explorerFactory.setDataSource(dataSource);
        explorerFactory.afterPropertiesSet();
        JobExplorer jobExplorer = explorerFactory.getObject();

        GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("dataSource", dataSource);
        parent.getBeanFactory().registerSingleton("transactionManager", transactionManager);
        parent.getBeanFactory().registerSingleton("jobRepository", jobRepository);
        parent.getBeanFactory().registerSingleton("jobLauncher", launcher);
        parent.getBeanFactory().registerSingleton("jobExplorer", jobExplorer);
        parent.refresh();

        LightweightApplicationContext context = new LightweightApplicationContext(parent);
        context.load(new FileSystemResource(new File(new File(appHome, applicationName), jobId + ".xml")));
        context.refresh();

        runner.launcher = launcher;
        runner.jobExplorer = jobExplorer;
        runner.jobRepository = jobRepository;

        Application application = new Application(applicationName, dataSource, context);
        container.addApplication(application);
        ApplicationContextTrace.setCurrentApplication(application);
        return context;
    }

    public static Job getJob(LightweightApplicationContext context, String jobName) {
        return context.getBean(jobName, Job.class);
    }

    /** Makes a batch trace context for the job, with the header and the domain id, current on this thread. */
    public static ServiceTraceContextImpl createServiceTraceContextImpl(String jobName, ContextHeader header) {
        ((IOmmObject) header).set("domainId", ApplicationContainerLoader.getCurrentApplicationContainer().getDomainId());
        ServiceTraceContextImpl context = new ServiceTraceContextImpl(jobName,
            ApplicationContextTrace.getCurrentApplication().getApplicationName(), header, true);
        ContextTrace.setCurrentContext(context);
        return context;
    }
}
