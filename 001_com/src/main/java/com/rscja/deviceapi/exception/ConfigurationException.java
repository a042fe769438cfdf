/*
 * Checked exception with no message, declared by device getInstance methods such as PSAM's.
 */
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
}
