/*
 * Base activity that wires up in-app purchasing for the store chosen by device type, records
 * purchased volumes and keeps the screen awake while the user is active. Subclasses call
 * onCreate(int) with a layout that contains topFrame. That method counts app starts, sets up
 * billing, and starts a timer that clears keep-screen-on once updateScreenLock has gone ten
 * minutes without a call. requestPurchase queues a store ID in purchases and starts the store
 * flow. addInAppVolume then either downloads a queued volume and its companion, or records an
 * unqueued one through updateMissing in the missing_bibles preference.
 */
package com.lanmeria.bible;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.billing.AmazonObserver;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.billing.util.IabHelper;
import com.google.billing.util.IabResult;
import com.google.billing.util.Inventory;
import com.google.billing.util.Purchase;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseFragmentActivity extends FragmentActivity
implements LayoutListener {

	/**
	 * Request code given to launchPurchaseFlow, so onActivityResult can hand the Play result back
	 * to the helper.
	 */
	static final int PLAYSTORE_REQUEST_CODE = 10001;

	/**
	 * Store IDs that were requested but not yet granted; addInAppVolume removes an entry when it
	 * starts that entry's download.
	 */
	ArrayList<String> purchases = new ArrayList<String>();
	AmazonObserver _amazonObserver;
	IabHelper _playHelper;
	FrameLayoutNotifier _fln;
	Timer screenTimer;
	/**
	 * Time of the last updateScreenLock call, which the screen timer compares against.
	 */
	long lastTouchTime = 0;
	/**
	 * Set when Play billing setup fails, so requestPurchase can ask for a Play Store update
	 * instead of showing the generic message.
	 */
	boolean oldPlayStore = false;
	
	/**
	 * Passes null to super.onCreate, so no saved state is restored through it.
	 */
	public void onCreate(int layoutId) {
		super.onCreate(null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AppSingleton.init(this);
		// The counter stops at 5, so the review flag is set only on the fifth start; for example,
		// a stored 4 becomes 5, is saved, and sets review.
		int times = AppSingleton.prefsIntGet("starts");
		if (times < 5) {
			AppSingleton.prefsIntSet("starts", ++times);
			if (times == 5)
				AppSingleton.prefsBoolSet("review", true);
		}

		setContentView(layoutId);

		// The layout must hold a FrameLayoutNotifier with id topFrame or this cast fails; this
		// view is also used to post work onto the UI thread.
		_fln = (FrameLayoutNotifier)findViewById(R.id.topFrame);
		_fln.setListener(this);

		switch (AppSingleton.getDeviceType()) {
		case 1: {
			_amazonObserver = new AmazonObserver(this);
			break; 
		}
		case 2: {
			break;
		}
		case 3: {
			// The stored key is kept with its first two blocks of five characters swapped
			String publicKey = AppSingleton.PLAY_PUBLIC_KEY;
			publicKey = publicKey.substring(5, 10) +
			publicKey.substring(0, 5) +
			publicKey.substring(10);
			_playHelper = new IabHelper(this, publicKey);
			_playHelper.startSetup(new
					IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d("Lanmeria", "Problem setting up In-app Billing: " + result);
						// The helper is dropped only five seconds after a failed setup, so
						// requestPurchase still sees a non-null helper until then.
						_fln.postDelayed(new Runnable() {
							public void run() {
								oldPlayStore = true;
								_playHelper = null;
							}
						}, 5000);
					}
					else {
		                IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
		                		new IabHelper.QueryInventoryFinishedListener() {
		                    public void onQueryInventoryFinished(IabResult result,
		                            Inventory inventory) {
		                        if (result.isSuccess()) {
		                            // Each owned in-app SKU goes through updateMissing(String),
		                            // which reads the number after the last dot.
		                            List<String> purchases = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
		                            for (String pur : purchases) {
		                                updateMissing(pur);
		                            }
		                        }
		                    }
		                };
		                _playHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
			break; 
		}
		}
		
		screenTimer = new Timer();
		// Runs every minute after a one-minute delay on the timer thread and posts the flag change
		// to the view. For example, a last touch 11 minutes ago gives 660000 > 600000, so the flag
		// is cleared.
		screenTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastTouchTime > 1000 * 60 * 10)
					_fln.post(new Runnable() {
						public void run() {
							try { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception e) {};
						}});
			}}, 1000 * 60, 1000 * 60);
		updateScreenLock();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Play helper handles the result first; super runs only when there is no helper or the
		// helper does not claim the result.
		if (_playHelper == null || !_playHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	public IabHelper getPlayHelper() {
		return _playHelper;
	}
	
	public void updateScreenLock() {
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception e) {};
		lastTouchTime = System.currentTimeMillis();
	}
	
	/**
	 * Each call passes the head element, which addInAppVolume finds and removes, so the list
	 * shrinks until it is empty.
	 */
	public void addAllPurchases() {
		while (purchases != null && purchases.size() > 0)
			addInAppVolume(purchases.get(0));
	}

	public void addInAppVolume(String str) {
		// The volume ID is the last dot-separated part, so "a.b.1013" gives 1013; unlike
		// updateMissing(String), a non-numeric tail throws here.
		String[] strArray = str.split("\\.");
		int volumeID = Integer.valueOf(strArray[strArray.length - 1]);
		// A queued ID starts downloads now, while an ID that was not requested is only recorded as
		// missing, along with its companion volume.
		if (purchases.contains(str)) {
			purchases.remove(str);
			startDownload(volumeID);
			int volumeTwo = getSecondVolume(volumeID);
			if (volumeTwo > 0)
				startDownload(volumeTwo);
			// After half a second, the TranslationFragment in the drawer frame, or else the
			// library frame, resets its adapter so it shows the new download.
			getWindow().getDecorView().findViewById(android.R.id.content).postDelayed(new Runnable() { public void run() {
				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentById(R.id.drawerFrame);
				if (f == null)
					f = fm.findFragmentById(R.id.libraryFrame);
				if (f != null && f.getClass() != null && f.getClass() == TranslationFragment.class)
					((TranslationFragment)f).resetAdapter(false);
			} }, 500);
		}
		else {
			updateMissing(volumeID);
			int volumeTwo = getSecondVolume(volumeID);
			if (volumeTwo > 0)
				updateMissing(volumeTwo);
		}
	}
	
	/**
	 * Maps a volume to a companion volume fetched with it, checking the explicit cases before the
	 * ranges; for example, 1020 gives 50, 1150 gives 32, and 999 gives 0, meaning none.
	 */
	int getSecondVolume(int volumeID) {
		switch (volumeID) {
		case 1013: case 1014: case 1018: case 1019: case 1021 : return 32;
		case 1020 : return 50;
		case 1017 : return 51;
		}
		if (volumeID >= 1100 && volumeID < 1200)
			return 32;
		if (volumeID >= 1200 && volumeID < 1300)
			return 51;
		if (volumeID >= 1300 && volumeID < 1400)
			return 50;
		return 0;
	}
	
	/**
	 * Does nothing if the volume is already local or not among the products; otherwise it flags
	 * the product and starts DownloadService with its title and ID.
	 */
	void startDownload(int volumeID) {
		Volume volume = null;
		if (Volumes.locals().get(volumeID) != null)
			return;
		for (int i = 0; i < Volumes.products().size(); i++) {
			volume = (Volume)Volumes.products().get(i);
			if (volume.identifier == volumeID)
				break;
			volume = null;
		}
		if (volume != null) {
			volume.updateAvailable = true;
			Intent myIntent = new Intent(this, DownloadService.class);
			myIntent.putExtra("title", volume.name);
			myIntent.putExtra("volumeID", volumeID);
			startService(myIntent);
		}
	}
	
	/**
	 * Parses the number after the last dot; IDs that fail to parse are logged and dropped.
	 */
	public void updateMissing(String str) {
		try {
			String[] strArray = str.split("\\.");
			updateMissing(Integer.parseInt(strArray[strArray.length - 1]));
		}
		catch (Exception e) {
			Log.d("Lanmeria", "Error updating missing with appStoreID (" + str + ")");
		}
	}
	
	void updateMissing(int volumeID) {
		// The preference is a comma-bounded list such as ",12,34,", so indexOf(",id,") matches
		// whole IDs only; adding 56 gives ",12,34,56,", and an empty list starts as ",".
		String missing = AppSingleton.prefsStringGet("missing_bibles");
		if (missing == null)
			missing = "";
		// Volumes already installed or already listed are skipped, so the list holds no
		// duplicates.
		if (Volumes.locals().get(volumeID) != null || missing.indexOf("," + volumeID + ",") >= 0)
			return;
		if (missing.length() == 0)
			missing = ",";
		missing += volumeID + ",";
		AppSingleton.prefsStringSet("missing_bibles", missing);
		// Flag the matching product as available for download
		for (int i = 0; i < Volumes.products().size(); i++) {
			Volume volume = (Volume)Volumes.products().get(i);
			if (volume.identifier == volumeID) {
				volume.updateAvailable = true;
				break;
			}
		}
	}
	
	// LayoutListener method
	public void onFinishInflate() {}

	/**
	 * The ID is queued before any store call, whatever the outcome, so a later addInAppVolume
	 * treats it as requested. Device type 2 only opens a shop-details intent with the ID as an
	 * extra, and nothing here receives that result.
	 */
	public void requestPurchase(String appStoreID) {
		purchases.add(appStoreID);
		switch (AppSingleton.getDeviceType()) {
		case 1: {
			if (_amazonObserver != null && _amazonObserver.isBillingSupported())
				PurchasingManager.initiatePurchaseRequest(appStoreID);
			else
				MessageDialog.show(this, "Sorry, Unable to do in-app purchases at this time :(");
			break; 
		}
		case 2: {
			Intent i = new Intent();
			i.setAction("com.bn.sdk.shop.details");
			i.putExtra("product_details_ean", appStoreID);
			startActivity(i);
			break;
		}
		case 3: {
			if (_playHelper == null) {
				if (oldPlayStore)
					MessageDialog.show(this, "Uh oh, Please update your Google Play Store app to make in-app purchases.");
				else
					MessageDialog.show(this, "Sorry, Unable to do in-app purchases at this time :(");
				break;
			}
			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
					new IabHelper.OnIabPurchaseFinishedListener() {
				// A successful Play purchase passes its SKU to addInAppVolume, which downloads it
				// if that SKU was queued.
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					if (result.isSuccess())
						addInAppVolume(purchase.getSku());
				}
			};
			_playHelper.launchPurchaseFlow(this, appStoreID, PLAYSTORE_REQUEST_CODE,
					mPurchaseFinishedListener, "");
			break; 
		}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Device type 1 registers the observer created in onCreate and requests the user ID on
		// every start.
		if (AppSingleton.getDeviceType() == 1) {
			PurchasingManager.registerObserver(_amazonObserver);
			PurchasingManager.initiateGetUserIdRequest();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateScreenLock();
	}
	
	/**
	 * Acts only while a productDetail view holds a buyButton tagged with a ProductDetail;
	 * otherwise the price is ignored.
	 */
	public void updatePrice(int volumeID, String price) {
		View v = findViewById(R.id.productDetail);
		if (v == null)
			return;
		v = v.findViewById(R.id.buyButton);
		if (v == null || v.getTag().getClass() != ProductDetail.class)
			return;
		ProductDetail pd = (ProductDetail)v.getTag();
		pd.updatePrice(volumeID, price);	
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the helper after dispose makes any later onActivityResult fall through to super;
		// the timer, Sync and AppSingleton are shut down before super.onDestroy.
		if (_playHelper != null) {
			_playHelper.dispose();
			_playHelper = null;
		}
		screenTimer.cancel();
		Sync.close();
		AppSingleton.finis();
		
		super.onDestroy();
	}
}
