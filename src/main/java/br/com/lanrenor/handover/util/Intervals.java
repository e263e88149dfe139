/*
 * Public, non-final static settings for intervals and limits; any code can change them at runtime,
 * and every reader then sees the new value.
 */
package br.com.lanrenor.handover.util;

public class Intervals {
    public static int intervalOnFoot = 75000;
    public static int intervalInVehicle = 60000;
    public static int intervalStill = 80000;
    public static int fastestInterval = 95000;

    public static int intervalActivity = 2000;
    public static int intervalSendLocation = 120000;
    public static int accuracyLimite = 60;
    public static int limiteSizeStatusTracker = 500000;
}
