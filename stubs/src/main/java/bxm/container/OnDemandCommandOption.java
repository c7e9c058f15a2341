// Stand-in for the framework's on-demand start options.
package bxm.container;

public enum OnDemandCommandOption {
    RESTART, NEXT
}
