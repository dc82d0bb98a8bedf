/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
 * missing on the device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
