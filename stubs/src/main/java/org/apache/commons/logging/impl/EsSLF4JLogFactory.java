// Stand-in for the framework's commons-logging factory: only its class name is used, by the runner's system property.
package org.apache.commons.logging.impl;

public class EsSLF4JLogFactory {
}
