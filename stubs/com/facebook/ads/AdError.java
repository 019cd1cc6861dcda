// Stand-in for Facebook Audience Network's AdError: the error passed to AdListener.onError. This
// stand-in never reports one.
package com.facebook.ads;

public class AdError {
}
