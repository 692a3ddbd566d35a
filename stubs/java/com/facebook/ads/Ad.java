// Stand-in for the Facebook Audience Network SDK, written for this project. Only the members the app uses.
package com.facebook.ads;

public interface Ad {
}
