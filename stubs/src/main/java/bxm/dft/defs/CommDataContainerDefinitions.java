// Stand-in for the framework's data container keys.
package bxm.dft.defs;

public abstract class CommDataContainerDefinitions {

    /** The business date of the request. */
    public static final String BXM_BIZ_DATE = "_BXM_BIZ_DATE_";

    /** The batch common information of the running job. */
    public static final String BXM_BAT_COMM = "_BXM_BAT_COMM_";
}
