/*
 * Extends Throwable directly, so a catch block for Exception does not catch it.
 */
package com.soltanor.driver.exceptions;

public class OrderException extends Throwable{
}
