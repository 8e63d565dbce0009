// Stand-in for Facebook SDK 3's FacebookException.
package com.facebook;

public class FacebookException extends RuntimeException {
}
