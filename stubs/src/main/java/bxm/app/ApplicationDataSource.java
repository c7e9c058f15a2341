// Stand-in for the framework's named business DataSource of an application.
package bxm.app;

import javax.sql.DataSource;

public class ApplicationDataSource {

    private final DataSource dataSource;

    public ApplicationDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDatasource() {
        return dataSource;
    }
}
