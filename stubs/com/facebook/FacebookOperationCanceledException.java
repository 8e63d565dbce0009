// Stand-in for Facebook SDK 3's FacebookOperationCanceledException: the user backed out of a dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
