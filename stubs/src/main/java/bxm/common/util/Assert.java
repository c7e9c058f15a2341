// Stand-in for the framework's assertions: Spring's Assert under the framework's name.
package bxm.common.util;

public abstract class Assert extends org.springframework.util.Assert {
}
