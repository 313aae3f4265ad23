/*
 * Hosts ShopProductDetailsFragment from its layout and hands it the product parsed from the
 * "Product" JSON extra.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.LanguageHelper;

import net.valdeza.turunjoukkoliikenne.fragments.ShopProductDetailsFragment;
import net.payiq.korsisaari.R;

import org.json.JSONObject;

public class ShopProductDetails extends AppCompatActivity {

	private JSONObject product = null;

	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
	}

	public void onBackClick(View view){
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_product_details);

		// Looked up after setContentView, because the inflated layout creates the fragment.
		ShopProductDetailsFragment fragment = (ShopProductDetailsFragment)  getSupportFragmentManager().findFragmentById(R.id.shopdetailsfragment);

		try {
			Bundle extras = getIntent().getExtras();
			String productString = extras.getString("Product", "");
			product = new JSONObject(productString);
		} catch (Exception e) {
			Log.e("ShopDetailActivity", "error when parsing product!", e);
		}

		// Called after parsing, so the fragment receives null when the extra could not be parsed.
		fragment.setProduct(product);
	}
}
