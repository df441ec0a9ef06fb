/*
 * Shows a progress dialog while an archive's checksum is computed. update only stores done and
 * total in volatile fields, so it can be called from the hashing thread. On the main thread, start
 * builds the dialog and refresh redraws the bar and text from those fields every 150 ms.
 * Cancelling marks the check cancelled, closes the dialog and runs stop. close ends the refresh
 * loop and dismisses the dialog.
 */
package org.elranix.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class ArchiveCheckDialog implements ArchiveMd5.Progress {
	private final Activity activity;
	private final Ui ui;
	private final String language;
	private final Runnable stop;
	private final WorkProgress meter = new WorkProgress();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			long doneBytes = done;
			long totalBytes = total;
			// A negative total means the size is unknown, so the bar spins; a zero total shows a
			// full bar. Example: 50 of 200 bytes with max 100 gives progress 25.
			bar.setIndeterminate(totalBytes < 0);
			if (totalBytes >= 0) {
				bar.setProgress(totalBytes == 0
						? bar.getMax()
						: (int) Math.min(bar.getMax(), doneBytes * (double) bar.getMax() / totalBytes));
			}
			amount.setText(meter.describe(language, false, doneBytes, totalBytes, 0, 0));
			handler.postDelayed(this, 150);
		}
	};
	private AlertDialog dialog;
	private ProgressBar bar;
	private TextView amount;
	private volatile long total = -1, done;
	private boolean closed, cancelled;

	ArchiveCheckDialog(Activity activity, Ui ui, Runnable stop) {
		this.activity = activity;
		this.ui = ui;
		language = Texts.language(activity);
		this.stop = stop;
	}

	void start(String prepare) {
		handler.post(() -> {
			// Skipped if closed first or if the activity is going away; dialog then stays null.
			if (closed || activity.isFinishing() || activity.isDestroyed()) return;
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0);
			layout.addView(ui.label(prepare, 14, ui.text));
			bar = ui.progress();
			LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(8));
			barLayout.topMargin = barLayout.bottomMargin = ui.dp(12);
			layout.addView(bar, barLayout);
			amount = ui.label("", 13, ui.text);
			layout.addView(amount);
			dialog = ui.show(ui.dialog()
					.setTitle(Texts.t(activity, 206))
					.setView(layout)
					.setNegativeButton(Texts.t(activity, 23), (dialogue, which) -> cancel())
					.setOnCancelListener(dialogue -> cancel()));
			dialog.setCanceledOnTouchOutside(false);
			refresh.run();
		});
	}

	@Override
	public void update(long done, long total) {
		this.total = total;
		this.done = done;
	}

	private void cancel() {
		// The cancel button and the cancel listener can both land here; once closed, later calls
		// return early and stop does not run again.
		if (closed) return;
		cancelled = true;
		close();
		stop.run();
	}

	boolean cancelled() { return cancelled; }

	void close() {
		closed = true;
		// Also drops a start post that has not run yet, and the refresh that keeps rescheduling
		// itself.
		handler.removeCallbacksAndMessages(null);
		if (dialog != null) dialog.dismiss();
	}
}
