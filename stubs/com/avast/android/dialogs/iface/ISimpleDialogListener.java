// Stand-in for the avast android-styled-dialogs library (not served by any registry here).
package com.avast.android.dialogs.iface;

/** All three button callbacks of a SimpleDialogFragment. */
public interface ISimpleDialogListener extends IPositiveButtonDialogListener, INegativeButtonDialogListener,
        INeutralButtonDialogListener {
}
