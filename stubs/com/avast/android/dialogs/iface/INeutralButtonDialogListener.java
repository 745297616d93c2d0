// Stand-in for the avast android-styled-dialogs library (not served by any registry here).
package com.avast.android.dialogs.iface;

/** Callback of a styled dialog; requestCode is the code the dialog was built with. */
public interface INeutralButtonDialogListener {
    void onNeutralButtonClicked(int requestCode);
}
