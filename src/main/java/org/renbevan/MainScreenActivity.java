/*
 * Shows the in-memory cards as a list that can be searched, and opens the one the user taps.
 * onResume loads MemCardsOper.memCards and calls fillCardList, which rebuilds the adapter.
 * fillCardList also rebuilds fileNameList, so row positions map to card file names. Typing in the
 * search box only filters the cards already in memory, without reloading. Menu items open the
 * other screens or start a manual sync.
 */
package org.renbevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.util.ArrayList;

import org.renbevan.types.CardType;

/**
 * The card list. It shows cards only after login: SplashActivity starts it under StartActivity, so
 * while nobody is logged in it finishes and the login screen is all that is left. Shown after login,
 * it measures the clock drift when the network is up and syncs once by itself for a sync account.
 */
public class MainScreenActivity extends Activity {

	ListView listCards;
	EditText editTextSearch;
	// file names of the listed rows, in the same order
	ArrayList<String> fileNameList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GraphicsClass.activityPreventScreenshot(this);
		setContentView(R.layout.activity_main_screen);
		GraphicsClass.setupActionBar(this);

		listCards = (ListView) findViewById(R.id.listCards);
		editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		// Each edit filters the whole list again from memory, so deleting the search text brings
		// back every card.
		editTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				fillCardList();
			}
		});
		listCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), CardViewActivity.class);
				// position is safe to use here only because fillCardList fills fileNameList and
				// the adapter rows in one loop, in the same order.
				intent.putExtra("CARD_FILE_NAME", fileNameList.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_newcard:
				// the card types to choose from; the chosen one's type names it to CardCreationActivity
				final ArrayList<CardType> types = CardStructure.initCards();
				String[] names = new String[types.size()];
				for (int i = 0; i < types.size(); i++)
					names[i] = types.get(i).type;
				new AlertDialog.Builder(this).setTitle(R.string.main_cardtype).setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getApplicationContext(), CardCreationActivity.class);
						// The type string is the only thing passed on to CardCreationActivity, so
						// it must match a type known to CardStructure.initCards.
						intent.putExtra("CardType", types.get(which).type);
						startActivity(intent);
					}
				}).show();
				return true;
			case R.id.action_impexp:
				startActivity(new Intent(this, ImportExportActivity.class));
				return true;
			case R.id.action_clipboard:
				// An empty clipboard shows a toast. Encrypted text opens the screen in decrypt
				// mode, and any other text opens it in encrypt mode.
				int clipboardData = CryptoOper.checkClipboardData(this);
				if (clipboardData == CryptoOper.CLIPBOARD_EMPTY)
					CustomToast.show(this, R.string.clipboard_empty, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
				else
					startActivity(new Intent(this, ClipboardEncDecActivity.class).putExtra("OPER", clipboardData == CryptoOper.CLIPBOARD_ENCRYPTED ? "decrypt_text" : "encrypt_text"));
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, RelSettingsActivity.class));
				return true;
			case R.id.action_sync:
				// The menu sync passes true, while the automatic sync in onResume passes false.
				SyncOper.doSync(getApplicationContext(), this, true);
				return true;
			case R.id.action_scanqrcode:
				startActivity(new Intent(this, NewCameraActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// With nobody logged in, the screen finishes before anything loads, so no card data is
		// read.
		if (!GlobalVar.isLogged) {
			finish();
			return;
		}
		GlobalVar.backToLoginIfQuitOnBackground(this);
		GlobalVar.backToLoginIfSessionExpired(this);
		// The two calls above can clear isLogged, so this check stops card loading when either of
		// them logged the user out.
		if (!GlobalVar.isLogged) return;

		// The cards must be in memory before fillCardList, which reads only MemCardsOper.memCards.
		MemCardsOper.loadMemCards(this);
		try {
			GlobalVar.fillTagList(getApplicationContext());
		} catch (Exception e) {
			// A tag list failure is only logged, so the card list is still shown.
			Log.e("MainScreenActivity", "fillTagList: " + e.getMessage());
		}
		fillCardList();

		// The drift is refreshed only when the network is up. Otherwise the last stored value is
		// kept.
		if (NetOper.isNetworkAvailable(getApplicationContext()))
			NetOper.updateTimedrift(getApplicationContext());
		if (GlobalVar.checkIfPremium(getApplicationContext())) {
			GlobalVar.premiumService = true;
			// autoSyncDone limits the automatic sync to once, however often the screen resumes.
			if (!GlobalVar.autoSyncDone)
				SyncOper.doSync(getApplicationContext(), this, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores whether the app went to the background, in GlobalVar.appIsInBackground.
		GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(getApplicationContext());
	}

	/** Lists the cards in memory whose description, fields or tags hold the search text. */
	void fillCardList() {
		String query = editTextSearch.getText().toString();
		ArrayList<String> descList = new ArrayList<String>();
		ArrayList<Integer> iconIdList = new ArrayList<Integer>();
		// Cleared together with the new row lists, so no stale file name survives from the
		// previous filter.
		fileNameList.clear();
		for (int i = 0; i < MemCardsOper.memCards.size(); i++) {
			// An empty query skips the search, so every card in memory is listed.
			if (query.isEmpty() || MemCardsOper.searchQueryInMemCard(i, query, getApplicationContext())) {
				descList.add(MemCardsOper.memCards.get(i).description);
				fileNameList.add(MemCardsOper.memCards.get(i).fileName);
				// The icon is found by the name stored on the card. R.drawable.class tells
				// getDrawableId where to look up that name.
				iconIdList.add(GraphicsClass.getDrawableId(MemCardsOper.memCards.get(i).iconResource, R.drawable.class, getApplicationContext()));
			}
		}
		listCards.setAdapter(new CustomList(this, descList, iconIdList));
	}
}
