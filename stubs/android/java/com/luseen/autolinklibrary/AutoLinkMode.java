/*
 * Stand-in for the autolink library's AutoLinkMode, written from the app's callers: the kinds of
 * link that AutoLinkTextView finds, in the order it prefers them where they overlap.
 */
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL,
    MODE_EMAIL,
    MODE_CUSTOM,
    MODE_PHONE
}
