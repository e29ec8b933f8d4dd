/*
 * Runs the options screen: four switches mirror stored preferences through PopWordApplication, and
 * an in-app billing flow offers and records the remove_ads purchase. Billing is a chain of
 * callbacks: setup, then a price query handled by inventoryPriceListener, then a purchase query
 * handled by inventoryListener. That last step shows either the purchased marker or the buy button
 * with its price. removeAdverts starts a purchase whose result reaches purchaseListener. The
 * callbacks share adPrice and adsPurchased, and markAdsRemoved is the one place that stores the
 * purchase.
 */
package com.zalmedex.games.popword;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalmedex.games.popword.billing.IabHelper;
import com.zalmedex.games.popword.billing.IabResult;
import com.zalmedex.games.popword.billing.Inventory;
import com.zalmedex.games.popword.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivity extends android.support.v7.app.AppCompatActivity {
    private PopWordApplication application;
    private View decorView;
    private int uiFlags;
    private IabHelper billingHelper;
    /**
     * Price text from the billing inventory. It stays empty until the price query succeeds and is
     * inserted into the label by inventoryListener.
     */
    private String adPrice = "";
    /**
     * Set by markAdsRemoved or by the purchase query. Only inventoryPriceListener reads it, to
     * decide whether to query purchases.
     */
    private boolean adsPurchased = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_activity);
        decorView = getWindow().getDecorView();
        // Immersive full-screen flags, re-applied whenever the system bars come back
        uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only registers the listener; onResume applies the flags themselves.
        enableImmersiveMode();
        application = (PopWordApplication)getApplicationContext();
        // A purchase recorded earlier, or the application-wide flag, shows the purchased state at
        // once. Otherwise the whole adverts row stays hidden until the billing query reveals it.
        if(getPurchaseState("remove_ads").equals("PURCHASED"))
            markAdsRemoved();
        else
        {
            findViewById(R.id.advertsSetting).setVisibility(View.GONE);
        }
        // PopWordApplication assembles the license key from four string resources.
        billingHelper = new IabHelper(this, application.getLicenseKey());
        IabHelper.OnIabSetupFinishedListener billingListener = new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                // If billing setup fails, nothing further happens and the adverts row keeps the
                // visibility onCreate gave it.
                if (result.isSuccess() == false)
                {
                    return;
                }
                List<String> details = new ArrayList<String>();
                details.add("remove_ads");
                try
                {
                    // Asks for details of the remove_ads item so inventoryPriceListener can read
                    // its price. An exception here is swallowed and the row stays as it is.
                    billingHelper.queryInventoryAsync(true, details, null, inventoryPriceListener);
                }
                catch(Exception e){}
            }
        };
        billingHelper.startSetup(billingListener);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/JandaManateeSolid.ttf");
        ((Button)findViewById(R.id.done)).setTypeface(typeface);
        ((TextView)findViewById(R.id.optionsHeader)).setTypeface(typeface);
        ((TextView)findViewById(R.id.submitToServerLabel)).setTypeface(typeface);
        ((TextView)findViewById(R.id.soundLabel)).setTypeface(typeface);
        ((TextView)findViewById(R.id.aninimationOnLabel)).setTypeface(typeface);
        ((TextView)findViewById(R.id.hintOnLabel)).setTypeface(typeface);
        ((TextView)findViewById(R.id.removeAdvertsLabel)).setTypeface(typeface);
        ((Button)findViewById(R.id.removeAdvertsButton)).setTypeface(typeface);
        ((TextView)findViewById(R.id.removeAdvertsPurchased)).setTypeface(typeface);
        // Each switch starts from its stored preference and writes the new state back as soon as
        // it changes. Sound, animation and hints default to on; submit defaults to off.
        soundToggle = (SwitchCompat)findViewById(R.id.toggleSound);
        soundToggle.setTypeface(typeface);
        boolean soundSwitch = application.getBoolean("PLAY_SOUND", true);
        soundToggle.setChecked(soundSwitch);
        soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                application.putBoolean("PLAY_SOUND", buttonView.isChecked());
            }
        });
        submitToggle = (SwitchCompat)findViewById(R.id.toggleSubmit);
        boolean submitSwitch = application.getBoolean("SUBMIT", false);
        submitToggle.setChecked(submitSwitch);
        submitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                application.putBoolean("SUBMIT", buttonView.isChecked());
            }
        });
        animationToggle = (SwitchCompat)findViewById(R.id.toggleAnimation);
        boolean animationSwitch = application.getBoolean("ANIMATE", true);
        animationToggle.setChecked(animationSwitch);
        animationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                application.putBoolean("ANIMATE", buttonView.isChecked());
            }
        });
        hintToggle = (SwitchCompat)findViewById(R.id.toggleHint);
        boolean hintSwitch = application.getBoolean("HINTS", true);
        hintToggle.setChecked(hintSwitch);
        hintToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                application.putBoolean("HINTS", buttonView.isChecked());
            }
        });
    }
    /**
     * Installs a listener that re-applies uiFlags whenever the system UI visibility changes with
     * the masked bits all clear.
     */
    private void enableImmersiveMode()
    {
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override public void onSystemUiVisibilityChange(int visibility)
            {
                if ((visibility & 0x1002) == 0)
                {
                    decorView.setSystemUiVisibility(uiFlags);
                }
            }
        });
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Applied again on every resume, because returning to the activity can bring the system
        // bars back.
        decorView.setSystemUiVisibility(uiFlags);
    }
    @Override
    public void onDestroy()
    {
        // Any failure while disposing is ignored, and the field is cleared either way.
        if (billingHelper != null)
        {
            try
            {
                billingHelper.dispose();
            }
            catch(Exception e){}
            billingHelper = null;
        }
        super.onDestroy();
    }
    SwitchCompat soundToggle;
    SwitchCompat submitToggle;
    SwitchCompat animationToggle;
    SwitchCompat hintToggle;
    /**
     * Public with a single View parameter, the form a layout onClick handler needs; it just closes
     * the screen.
     */
    public void done(View v)
    {
        finish();
    }


    /**
     * First billing step after setup: stores the price, then asks for owned purchases so the label
     * can be built with that price.
     */
    IabHelper.QueryInventoryFinishedListener inventoryPriceListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if(result.isFailure() == false)
            {
                adPrice = inventory.getSkuDetails("remove_ads").getPrice();
                if(adsPurchased == false && adsPurchased == false)
                {
                    try
                    {
                        // Chained here instead of run alongside the price query, so adPrice is
                        // already set when inventoryListener formats the label.
                        billingHelper.queryPurchasesAsync(inventoryListener);
                    }
                    catch(Exception e){}
                }
            }
        }
    };

    /**
     * Receives the result of the purchase flow started by removeAdverts. Only a successful
     * purchase of remove_ads changes the screen; failures and other items are ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {

            if(result.isFailure() == false)
            {
                if (purchase.getSku().equals("remove_ads"))
                {
                    markAdsRemoved();
                }
            }

        }
    };
    private void markAdsRemoved()
    {
        adsPurchased = true;
        application.putEncryptedString("remove_ads", "PURCHASED");
        findViewById(R.id.advertsSetting).setVisibility(View.VISIBLE);
        findViewById(R.id.removeAdvertsButton).setVisibility(View.GONE);
        findViewById(R.id.removeAdvertsPurchased).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.removeAdvertsLabel)).setText(getString(R.string.remove_adverts));
    }
    public void removeAdverts(View v)
    {
        try
        {
            // 10001 is the request code passed to the flow, and the developer payload is empty.
            // Any exception is swallowed, so a failed launch leaves the screen unchanged.
            billingHelper.launchPurchaseFlow(this, "remove_ads", 10001, purchaseListener, "");
        }
        catch (Exception e){}
    }
    /**
     * Second billing step: chooses between the purchased state and an offer that shows the price.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if(result.isFailure() == false)
            {
                adsPurchased = inventory.hasPurchase("remove_ads");
                if(adsPurchased)
                    markAdsRemoved();
                else
                {
                    findViewById(R.id.advertsSetting).setVisibility(View.VISIBLE);
                    TextView tv = (TextView)findViewById(R.id.removeAdvertsLabel);
                    // The label is the remove_adverts text, a space, then remove_adverts_price
                    // formatted with adPrice. adPrice is set by now, because this query only runs
                    // after the price query succeeded.
                    tv.setText(getString(R.string.remove_adverts) + " " + String.format(getString(R.string.remove_adverts_price), adPrice));
                    tv.setVisibility(View.VISIBLE);
                    findViewById(R.id.removeAdvertsButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.removeAdvertsPurchased).setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Returns the decrypted stored value, which is empty when the key is missing or fails to
     * decrypt. When application.adsPurchased is true the answer is PURCHASED whatever is stored.
     */
    private String getPurchaseState(String key)
    {
        String state = application.getDecryptedString(key);
        // The application-wide flag overrides the stored state
        String result = state;
        if(application.adsPurchased)
            result = "PURCHASED";
        return result;
    }

}
