/*
 * Wraps an AlertDialog built from a title, a message, a cancelable flag and at most two buttons.
 * The nested builder collects these values through chained setters, and build creates the dialog
 * once. showDialog and dismissPopup then act on that same instance, so it can be shown again after
 * being dismissed. Each button takes a View.OnClickListener, which is adapted to the dialog's own
 * listener type.
 */
package com.melvarex.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Alert popup with a title, a message and up to two buttons, made by MaterialDialogControllerBuilder.
 */
public class MaterialDialogController {

	/**
	 * Created once in build and never replaced.
	 */
	private final AlertDialog dialog;

	private MaterialDialogController(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void showDialog() {
		dialog.show();
	}

	public void dismissPopup() {
		dialog.dismiss();
	}

	public static class MaterialDialogControllerBuilder {
		private final Context context;
		private String title;
		private String message;
		/**
		 * Stays true unless setDialogCancelable turns it off.
		 */
		private boolean cancelable = true;
		private int positiveTextResId;
		private View.OnClickListener positiveListener;
		private int negativeTextResId;
		private View.OnClickListener negativeListener;

		public MaterialDialogControllerBuilder(Context context) {
			this.context = context;
		}

		public MaterialDialogControllerBuilder withTitle(String title) {
			this.title = title;
			return this;
		}

		public MaterialDialogControllerBuilder withMessage(String message) {
			this.message = message;
			return this;
		}

		public MaterialDialogControllerBuilder setDialogCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public MaterialDialogControllerBuilder setPositiveButton(int textResId, View.OnClickListener listener) {
			positiveTextResId = textResId;
			positiveListener = listener;
			return this;
		}

		public MaterialDialogControllerBuilder setNegativeButton(int textResId, View.OnClickListener listener) {
			negativeTextResId = textResId;
			negativeListener = listener;
			return this;
		}

		/**
		 * A button hands its own view to the listener; the listener dismisses the popup itself.
		 */
		public MaterialDialogController build() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable);
			// A button is added only when its listener is non-null; a text resource id set with a
			// null listener is ignored and that button is left out.
			if (positiveListener != null) {
				builder.setPositiveButton(positiveTextResId, buttonListener(positiveListener));
			}
			if (negativeListener != null) {
				builder.setNegativeButton(negativeTextResId, buttonListener(negativeListener));
			}
			return new MaterialDialogController(builder.create());
		}

		/**
		 * The dialog calls back with the interface and a button constant, and the adapter turns
		 * them into the Button view that was tapped.
		 */
		private static DialogInterface.OnClickListener buttonListener(final View.OnClickListener listener) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cast holds because the interface passed in is the AlertDialog that build
					// created, and which is the positive or negative constant, so getButton
					// returns the tapped button.
					listener.onClick(((AlertDialog) dialog).getButton(which));
				}
			};
		}
	}
}
