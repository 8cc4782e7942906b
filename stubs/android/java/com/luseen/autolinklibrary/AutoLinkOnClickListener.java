/*
 * Stand-in for the autolink library's AutoLinkOnClickListener, written from the app's callers:
 * receives the mode and text of a clicked link.
 */
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode mode, String link);
}
