// Stand-in for the modules' common library: the dialog fragment the modules' dialogs extend.
package com.tds.common.widgets.dialog;

import android.app.DialogFragment;

public class SafeDialogFragment extends DialogFragment {
}
