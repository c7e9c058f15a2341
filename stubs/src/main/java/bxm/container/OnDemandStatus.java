// Stand-in for the framework's on-demand start answers.
package bxm.container;

public enum OnDemandStatus {
    EXECUTING, NOT_EXECUTED
}
