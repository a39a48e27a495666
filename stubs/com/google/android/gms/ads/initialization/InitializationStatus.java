/* Stand-in for Google AdMob (not rebuilt here): only the members the app calls. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
