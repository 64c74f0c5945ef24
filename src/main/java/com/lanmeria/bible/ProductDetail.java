package com.lanmeria.bible;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.billing.util.IabHelper;
import com.google.billing.util.IabResult;
import com.google.billing.util.Inventory;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Store page for a volume that is not owned, opened by the translations drawer in
 * R.id.productDetail: name, author, publisher, description, the store's price once it answers,
 * and the buy button. The buy button's tag is this fragment, so BaseFragmentActivity.updatePrice
 * finds it.
 */
public class ProductDetail extends Fragment {
	Volume _volume = null;
	TranslationFragment _parent = null;
	Button _buyButton = null;
	TextView _price = null;

	public void setVolume(Volume volume, TranslationFragment parent) {
		_volume = volume;
		_parent = parent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.product_detail, container, false);
		_buyButton = (Button)view.findViewById(R.id.buyButton);
		_buyButton.setTag(this);
		_price = (TextView)view.findViewById(R.id.label);
		// Re-created by the system without setVolume: an empty page.
		if (_volume == null)
			return view;

		((TextView)view.findViewById(R.id.name)).setText(_volume.name);
		((TextView)view.findViewById(R.id.author)).setText(_volume.author);
		((TextView)view.findViewById(R.id.publisher)).setText(_volume.publisher);
		if (_volume.description != null)
			((TextView)view.findViewById(R.id.description)).setText(Html.fromHtml(_volume.description));
		_buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseFragmentActivity)getActivity()).requestPurchase(_volume.appStoreID);
			}
		});
		view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawer's close step takes the product page away first.
				_parent.okToClose();
			}
		});

		// Ask the store for the price; the answer comes back through updatePrice.
		switch (AppSingleton.getDeviceType()) {
			case 1: {
				HashSet<String> skus = new HashSet<String>();
				skus.add(_volume.appStoreID);
				PurchasingManager.initiateItemDataRequest(skus);
				break;
			}
			case 3: {
				IabHelper helper = ((BaseFragmentActivity)getActivity()).getPlayHelper();
				if (helper != null) {
					ArrayList<String> skus = new ArrayList<String>();
					skus.add(_volume.appStoreID);
					final int volumeID = _volume.identifier;
					final String sku = _volume.appStoreID;
					helper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (result.isSuccess() && inventory.getSkuDetails(sku) != null)
								updatePrice(volumeID, inventory.getSkuDetails(sku).getPrice());
						}
					});
				}
				break;
			}
		}
		return view;
	}

	/**
	 * Shows the price beside the buy button when it is for this page's volume.
	 */
	public void updatePrice(int volumeID, String price) {
		if (_volume != null && _volume.identifier == volumeID && _price != null)
			_price.setText(price);
	}
}
