/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need an
 * update or to be enabled.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
