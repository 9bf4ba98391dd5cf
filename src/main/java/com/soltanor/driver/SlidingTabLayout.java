package com.soltanor.driver;

/**
 * Only named as the type of an unused field in ActivityMain.
 */
public class SlidingTabLayout {
}
