/*
 * Holds a context and derives from it pixel sizes, plain text labels and dialogs in the port's
 * dialog theme; each method builds a new object for its caller.
 */
package org.elranix.port.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.elranix.port.R;

/** The launcher's look: sizes, colours and dialogs. */
final class Ui {
    final int text = 0xFF1B1F24;
    final int muted = 0xFF5F6B7A;
    private final Context context;

    Ui(Context context) {
        this.context = context;
    }

    int dp(int value) {
        // Scales by the display density and rounds to the nearest pixel: at density 2.75, dp(10)
        // is 27.5 and gives 28.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    TextView label(String value, int sizeSp, int color) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        return label;
    }

    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(context, R.style.PortDialog);
    }
}
