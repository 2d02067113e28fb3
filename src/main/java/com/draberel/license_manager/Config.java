/*
 * Constants for the online license check: a switch, the verification endpoint and product id.
 */
package com.draberel.license_manager;

public class Config {
    public static final boolean CHECK_LICENSE = false;

    public static final String API_URL = "https://www.binpress.com/api/license/verify"; // for binpress
    public static final String PRODUCT_ID = "3134";
}
