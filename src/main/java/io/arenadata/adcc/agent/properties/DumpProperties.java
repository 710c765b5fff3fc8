/*
 * Has no fields or methods; SocketExecutorProperties creates and exposes one instance of it.
 */
package io.arenadata.adcc.agent.properties;

public class DumpProperties {
}
