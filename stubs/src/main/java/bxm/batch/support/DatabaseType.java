// Stand-in for the framework's database types, from the JDBC product name.
package bxm.batch.support;

public enum DatabaseType {
    ORACLE, H2, OTHER;

    public static DatabaseType fromProductName(String productName) {
        if ("Oracle".equalsIgnoreCase(productName)) {
            return ORACLE;
        }
        return "H2".equalsIgnoreCase(productName) ? H2 : OTHER;
    }
}
