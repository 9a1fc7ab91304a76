/*
 * Stand-in for the UHF reader SDK's exception (com.rscja.deviceapi.exception.ConfigurationException),
 * a vendor SDK that is not on any registry: thrown when a reader cannot be set up.
 */
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
}
