// Stand-in for Facebook SDK 3's WebDialog: the feed dialog shows the post's name and link with Share and Cancel.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored, while the SDK's dialog takes its access token from it.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}

	private static int posts;

	private final OnCompleteListener listener;

	private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		setTitle("Facebook");
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		for (String key : new String[] {"name", "link"}) {
			TextView text = new TextView(context);
			text.setText(params.getString(key));
			box.addView(text);
		}
		// Share posts with a new id; Cancel completes without one; backing out is a canceled operation
		Bundle posted = new Bundle();
		// Ids run post_1, post_2 and so on across all dialogs and are counted even when Cancel is
		// chosen; they are not Graph post ids.
		posted.putString("post_id", "post_" + (++posts));
		addButton(box, "Share", posted);
		addButton(box, "Cancel", new Bundle());
		setContentView(box);
		setOnCancelListener(d -> complete(null, new FacebookOperationCanceledException()));
	}

	private void addButton(LinearLayout box, String label, final Bundle values) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(v -> {
			dismiss();
			complete(values, null);
		});
		box.addView(button);
	}

	private void complete(Bundle values, FacebookException error) {
		if (listener != null)
			listener.onComplete(values, error);
	}
}
