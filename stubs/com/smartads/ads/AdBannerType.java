/*
 * Stand-in for the ad service's banner positions (not this project's code): only the value the app
 * uses.
 */
package com.smartads.ads;

public enum AdBannerType {
    CENTER_BOTTOM
}
