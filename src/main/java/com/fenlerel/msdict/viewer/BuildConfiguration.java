/*
 * Compile-time constants for build flags, the platform name and store URLs.
 */
package com.fenlerel.msdict.viewer;

public class BuildConfiguration
{
    public static final boolean    COMMERCIAL        = false;
    public static final boolean    DEBUG             = false;
    public static final boolean    MERGE_ABOUTS      = false;
    public static final String     ANDROID_PLATFORM_NAME = "Android";
    /**
     * The first three placeholders take integers and the next two take strings in order, while
     * %6$s and %7$s pick arguments six and seven by explicit index.
     */
    public static final String     PRODUCT_BUY_URL   = "http://www.dictvendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s";
    public static final String[]   MORE_PRODUCTS_URLS = new String [] { "market://search?q=pub:\"Example Publisher\"", "http://www.dictvendor.example/mobile/products-mp.html?platform=Android"};
}
