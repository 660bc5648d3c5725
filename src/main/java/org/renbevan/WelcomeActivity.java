package org.renbevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Welcome screen shown on the first run and from the settings help. Its button goes back to the
 * screen named by the extra CALLER_ACTIVITY, since that screen finished itself.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		Button buttonNext = (Button) findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing extra or any other caller goes to StartActivity.
				boolean fromSettings = "RelSettingsActivity".equals(getIntent().getStringExtra("CALLER_ACTIVITY"));
				Intent intent = new Intent(getApplicationContext(), fromSettings ? RelSettingsActivity.class : StartActivity.class);
				// CLEAR_TOP brings back the target screen with nothing stacked above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
}
