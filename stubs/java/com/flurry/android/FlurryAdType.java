// Stand-in for the Flurry SDK (an ad service that can't be had): ad types.
package com.flurry.android;

public enum FlurryAdType { WEB_TAKEOVER }
