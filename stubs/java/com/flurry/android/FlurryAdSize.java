// Stand-in for the Flurry SDK (an ad service that can't be had): ad sizes.
package com.flurry.android;

public enum FlurryAdSize { FULLSCREEN }
