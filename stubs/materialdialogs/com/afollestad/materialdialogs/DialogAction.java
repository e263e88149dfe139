/*
 * Stand-in for the DialogAction of the material-dialogs library, which is not served here: which
 * button of a MaterialDialog was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
