// Stand-in for the AdMob SDK (an ad service that can't be had): an ad source.
package com.google.ads;

public interface Ad {
}
