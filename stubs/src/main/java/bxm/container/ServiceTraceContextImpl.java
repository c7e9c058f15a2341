// Stand-in for the framework's trace context: the running service, its application, header, global id
// and log levels, and whether it is a batch.
package bxm.container;

import bxm.common.Context;
import bxm.common.logging.ApplicationLogLevel;
import bxm.request.ContextHeader;

public class ServiceTraceContextImpl implements Context {

    private final String serviceName;

    private final String applicationName;

    private final boolean batch;

    private ContextHeader contextHeader;

    private String guid;

    private ApplicationLogLevel sysLoggingLevel = ApplicationLogLevel.INFO;

    private ApplicationLogLevel bizLoggingLevel = ApplicationLogLevel.INFO;

    private ApplicationLogLevel dbLoggingLevel = ApplicationLogLevel.INFO;

    public ServiceTraceContextImpl(String serviceName, String applicationName, ContextHeader contextHeader,
            boolean batch) {
        this.serviceName = serviceName;
        this.applicationName = applicationName;
        this.contextHeader = contextHeader;
        this.batch = batch;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    public boolean isBatch() {
        return batch;
    }

    public ContextHeader getContextHeader() {
        return contextHeader;
    }

    public void setContextHeader(ContextHeader contextHeader) {
        this.contextHeader = contextHeader;
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = guid;
    }

    public ApplicationLogLevel getSysLoggingLevel() {
        return sysLoggingLevel;
    }

    public void setSysLoggingLevel(ApplicationLogLevel sysLoggingLevel) {
        this.sysLoggingLevel = sysLoggingLevel;
    }

    public ApplicationLogLevel getBizLoggingLevel() {
        return bizLoggingLevel;
    }

    public void setBizLoggingLevel(ApplicationLogLevel bizLoggingLevel) {
        this.bizLoggingLevel = bizLoggingLevel;
    }

    public ApplicationLogLevel getDBLoggingLevel() {
        return dbLoggingLevel;
    }

    public void setDBLoggingLevel(ApplicationLogLevel dbLoggingLevel) {
        this.dbLoggingLevel = dbLoggingLevel;
    }
}
