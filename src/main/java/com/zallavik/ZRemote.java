/*
 * Marker type: only methods of interfaces extending it can be called remotely.
 */
package com.zallavik;

public interface ZRemote {
}
