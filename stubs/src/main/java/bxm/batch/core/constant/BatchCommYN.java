// Stand-in for the framework's Y/N flag.
package bxm.batch.core.constant;

public enum BatchCommYN {
    Y(true), N(false);

    private final boolean value;

    BatchCommYN(boolean value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return value;
    }
}
