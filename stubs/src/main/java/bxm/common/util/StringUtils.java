// Stand-in for the framework's string utilities: Spring's StringUtils under the framework's name.
package bxm.common.util;

public abstract class StringUtils extends org.springframework.util.StringUtils {
}
