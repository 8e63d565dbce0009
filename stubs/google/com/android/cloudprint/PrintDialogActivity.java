// Stand-in for the Google Cloud Print dialog: shows the "title" extra and the document (intent data) it was started with.
package google.com.android.cloudprint;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		setTitle(title);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		TextView heading = new TextView(this);
		heading.setText(title);
		box.addView(heading);
		WebView document = new WebView(this);
		if (getIntent().getData() != null)
			document.loadUrl(getIntent().getData().toString());
		box.addView(document);
		setContentView(box);
	}
}
