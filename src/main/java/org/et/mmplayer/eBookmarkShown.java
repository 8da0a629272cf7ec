/*
 * Three levels of bookmark display: NOT, READONLY or EDITABLE.
 */
package org.et.mmplayer;

public enum eBookmarkShown {
    NOT,
    READONLY,
    EDITABLE;
}
