// Stand-in for Facebook Audience Network's Ad: the common type of the ads below.
package com.facebook.ads;

public interface Ad {
}
