// Stand-in for Facebook SDK 3's GraphUser: the signed-in user the "me" request answers with.
package com.facebook.model;

/**
 * There are no getters here, unlike the SDK's getId and getName.
 */
public interface GraphUser {
}
