/*
 * Shows alerts, a progress dialog and toasts through static methods that share state across calls.
 * isAlertShow lets only one guarded alert appear at a time, pgd holds the single progress dialog,
 * and toast is one Toast reused so new messages replace its text. The alert overloads differ in
 * title, buttons and cancelability, and each ends in one of three builders. They create and show
 * windows, so Android requires them to run on the UI thread.
 */
package evtevik.tool;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import com.evtevik.khmersong.R;

@SuppressLint("SimpleDateFormat")
@TargetApi(17)
public class Dialog {
	private static ProgressDialog pgd;
	private static Toast toast;
	/**
	 * Set while a guarded alert is on screen; cleared by its OK button, its dismiss listener or a
	 * failed show.
	 */
	private static boolean isAlertShow;

	public static void alertInternetRequire(Context cnt) {
		String message = cnt.getString(R.string.require_internet);
		alert(cnt, "", message);
	}

	public static void alert(String message, Context cnt) {
		alert(cnt, "", message);
	}

	public static void alert(String message, Context cnt, boolean cancelable) {
		alert(cnt, "", message, cancelable);
	}

	public static void alert(Context cnt, int resIdTitle, int resIdMessage) {
		alert(cnt, cnt.getString(resIdTitle), cnt.getString(resIdMessage));
	}

	public static void alert(Context cnt, int resIdTitle, int resIdMessage,
			boolean cancelable) {
		alert(cnt, cnt.getString(resIdTitle), cnt.getString(resIdMessage),
				cancelable);
	}

	/**
	 * To aviod some times alert with same content will show more that one at
	 * the same time We set isAlertShow as a flag. If an alert is showed ,other
	 * alert will be ignored until the alert is dismiss.
	 */
	public static void alert(Context cnt, String title, String message,
			boolean cancelable) {
		// A call made while another guarded alert is showing returns at once, so its message is
		// lost rather than queued.
		if (!isAlertShow) {
			isAlertShow = true;
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(cnt);
			alt_bld.setTitle(title);
			// The builder has setOnDismissListener only from API level 17; older systems throw
			// NoSuchMethodError, which is caught, and then only the OK button or a failed show
			// clears the flag.
			try {
				alt_bld.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						isAlertShow = false;

					}
				});
			} catch (NoSuchMethodError e) {
			}
			alt_bld.setMessage(message)
					.setCancelable(cancelable)
					.setPositiveButton(cnt.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									isAlertShow = false;
								}
							});
			// If show throws, the flag is cleared so later alerts are not blocked.
			try {
				AlertDialog alert = alt_bld.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
				isAlertShow = false;
			}

		}
	};

	/**
	 * Same flow as the four-argument form, but always cancelable.
	 */
	public static void alert(Context cnt, String title, String message) {
		if (!isAlertShow) {
			isAlertShow = true;
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(cnt);
			alt_bld.setTitle(title);
			try {
				alt_bld.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						isAlertShow = false;

					}
				});
			} catch (NoSuchMethodError e) {
			}
			alt_bld.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(cnt.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									isAlertShow = false;
								}
							});
			try {
				AlertDialog alert = alt_bld.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
				isAlertShow = false;
			}

		}
	};

	public static void alert(Context cnt, String message,
			DialogInterface.OnClickListener onClick_btnOk, String captionOk,
			DialogInterface.OnClickListener onClick_btnCancel,
			String captionCancel) {
		alert(cnt, "", message, onClick_btnOk, captionOk, onClick_btnCancel,
				captionCancel, false);
	}

	public static void alert(Context cnt, String message,
			DialogInterface.OnClickListener onClick_btnOk, String captionOk,
			DialogInterface.OnClickListener onClick_btnCancel,
			String captionCancel, boolean cancelable) {
		alert(cnt, "", message, onClick_btnOk, captionOk, onClick_btnCancel,
				captionCancel, cancelable);
	}

	public static void alert(Context cnt, String message,
			DialogInterface.OnClickListener onClick_btnOk, String captionOk) {
		alert(cnt, "", message, onClick_btnOk, captionOk);
	}

	public static void alert(Context cnt, String message,
			DialogInterface.OnClickListener onClick_btnOk, String captionOk,
			boolean cancalable) {
		alert(cnt, "", message, onClick_btnOk, captionOk, null, null,
				cancalable);
	}

	public static void alert(Context cnt, String title, String message,
			DialogInterface.OnClickListener onClick_btnOk, String captionOk) {
		alert(cnt, title, message, onClick_btnOk, captionOk, null, null, false);
	}

	public static void alert(Context cnt, String title, String message,
			DialogInterface.OnClickListener onClick_btnOk, String captionOk,
			DialogInterface.OnClickListener onClick_btnCancel,
			String captionCancel, boolean cancelable) {
		// Does not check or set isAlertShow, so it can appear over a guarded alert; its dismiss
		// listener still clears the flag.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(cnt);
		alt_bld.setTitle(title);
		try {
			alt_bld.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isAlertShow = false;

				}
			});
		} catch (NoSuchMethodError e) {
		}

		// Only this builder parses the message as HTML, so tags such as <b> are rendered and a
		// literal < must be escaped.
		alt_bld.setMessage(Html.fromHtml(message)).setCancelable(cancelable)
				.setPositiveButton(captionOk, onClick_btnOk);
		// With no cancel listener there is no negative button, whatever captionCancel holds.
		if (onClick_btnCancel != null) {
			alt_bld.setNegativeButton(captionCancel, onClick_btnCancel);
		}
		// A failed show is swallowed here without changing any state.
		try {
			AlertDialog alert = alt_bld.create();
			alert.show();
		} catch (Exception e) {
		}

	}

	// For Progress Dialog

	public static boolean showProgressDialogLoading(Context cnt) {
		return showProgressDialog(cnt.getString(R.string.loading), cnt, false);
	}

	public static boolean showProgressDialog(String text, Context cnt) {
		return showProgressDialog(text, cnt, false);
	}

	/**
	 * Returns false if a progress dialog is already showing, otherwise true.
	 */
	public static boolean showProgressDialog(String text, Context cnt,
			boolean cancle) {
		boolean isShow = true;
		// The first dialog is created inside try, so a failure leaves pgd null and the next call
		// tries again.
		if (pgd == null) {
			try {
				pgd = ProgressDialog.show(cnt, "", text, true, cancle);
			} catch (Exception e) {
			}
		} else {
			// A dismissed dialog is replaced by a new one rather than reshown, so the new Context
			// and text are used.
			if (!pgd.isShowing()) {
				pgd = ProgressDialog.show(cnt, "", text, true, cancle);
			} else {
				isShow = false;
			}
		}
		return isShow;
	}

	public static void dismissProgressDialog() {
		// Does nothing when no dialog exists or it is hidden; pgd keeps the dismissed object until
		// showProgressDialog replaces it.
		if (pgd != null && pgd.isShowing()) {
			try {
				pgd.dismiss();
			} catch (Exception e) {
			}

		}
	}

	// for toast
	public static void showToast(Context context, String mesasse) {
		showToast(context, mesasse, Gravity.CENTER);
	}

	/**
	 * Uses the same long duration and centre gravity as showToast.
	 */
	public static void showToastShort(Context context,
			String mesasse) {
		showToast(context, mesasse, Gravity.CENTER);
	}

	/**
	 * Shows the shared toast at the given gravity.
	 */
	public static void showToast(Context context,
			String mesasse, int gravity) {
		int duration = Toast.LENGTH_LONG;
		// Reusing one Toast makes a new message replace the text of the one on screen instead of
		// queuing behind it.
		if (toast == null) {
			toast = Toast.makeText(context, mesasse, duration);
		} else {
			toast.setText(mesasse);
		}

		toast.setGravity(gravity, 0, 0);
		toast.show();

	}

	public static void showToastCutomTime(Context context,
			String mesasse, int duration) {

		if (toast == null) {
			// Each single show lasts the long duration; the timer below sets the total time.
			final int durationLess = Toast.LENGTH_LONG;
			toast = Toast.makeText(context, mesasse, durationLess);
		} else {
			toast.setText(mesasse);
		}

		toast.setGravity(Gravity.CENTER, 0, 0);
		CountDownTimer toastCountDown;
		// A toast shows only for a short time, so re-show it every second
		// until the given duration has passed
		toastCountDown = new CountDownTimer(duration, 1000) {
			// With a duration of 3500, ticks re-show the toast about once a second from the start,
			// and onFinish cancels it at about 3.5 s.
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			public void onFinish() {
				toast.cancel();
			}
		};
		toast.show();
		// CountDownTimer posts through a Handler, so this must run on a thread with a Looper.
		toastCountDown.start();

	}

}
