/*
 * Request-code constants with distinct values, so returned activity results can be told apart.
 */
package edu.gallavan.dining.menus;

class RequestCodes {
    final public static int SIGN_IN_REQUEST = 10;
    final public static int USER_DIETARY_TAG_ACTIVITY_REQUEST = 11;
}
