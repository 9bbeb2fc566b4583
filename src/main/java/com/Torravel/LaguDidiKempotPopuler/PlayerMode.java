/*
 * How the screens play their tracks.
 */
package com.Torravel.LaguDidiKempotPopuler;

public enum PlayerMode {
    STREAM
}
