/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package com.soltanor.driver.exceptions;

public class NoGPSException extends Exception {
}
