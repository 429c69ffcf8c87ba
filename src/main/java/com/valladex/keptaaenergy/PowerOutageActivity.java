/*
 * Shows where to check for power outages in the user's province and city, as a text label plus an
 * optional web page. onCreate reads the province and city from intent extras keyed by string
 * resources. It sets up a JavaScript-enabled WebView with OutageWebViewClient, and only then calls
 * setOutageUrl, which picks a URL, provider label and info text and passes them to openOutageMap.
 * Any value not known for a place stays equal to the not_available string, which openOutageMap
 * treats as a marker for no page or no info. Links to hosts outside a fixed list of domain
 * suffixes open in another app, and Back steps through the WebView's history before leaving.
 */
package com.valladex.keptaaenergy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class PowerOutageActivity extends AppCompatActivity {
    private WebView myWebView;
    private String userProvince;
    private String userCity;

    /**
     * Decides for each link followed inside the WebView whether the WebView loads it itself or
     * hands it off to another app.
     */
    private class OutageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a suffix match on the host, so subdomains of a listed domain also stay in
            // the WebView. A link without a host, such as tel: or mailto:, goes to another app.
            String host = Uri.parse(url).getHost();
            if (host == null || (!host.endsWith("hydroone.com")
                    && !host.endsWith("enmax.com")
                    && !host.endsWith("epcor.com")
                    && !host.endsWith("lethbridge.ca")
                    && !host.endsWith("fortisalberta.com"))) {
                // The toast shows the host, or the whole URL when it has no host, before the other
                // app is launched.
                Toast.makeText(PowerOutageActivity.this,host == null ? url : host,
                        Toast.LENGTH_LONG).show();
                // The link is not for a page on a known outage site, so launch
                // another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Returning false lets the WebView load a page on one of the listed domains itself.
            return false;
        }
    }

    /**
     * Picks one of three displays by comparing against the not_available string. With no URL, only
     * the text is shown and nothing loads. With no info, the provider label is shown alone and the
     * page loads. Otherwise both the text and the page are shown. When both are the marker, the
     * first branch wins and the marker text itself appears below the provider.
     */
    private void openOutageMap(String outageUrl,String provider,String outageInfo) {
        TextView text = (TextView)findViewById(R.id.provider);

        if(outageUrl.equals(getResources().getString(R.string.not_available))) {
            text.setText(provider + "\n\n" + outageInfo);
        }else if(outageInfo.equals(getResources().getString(R.string.not_available))) {
            text.setText(provider);
            myWebView.loadUrl(outageUrl);
        }
        else {
            text.setText(provider + "\n\n" + outageInfo);
            myWebView.loadUrl(outageUrl);
        }
    }

    /**
     * Every value starts as the not_available marker, and only the fields known for a place are
     * replaced. Ontario gets a map whatever the city. In Alberta the city must match a case
     * exactly: Calgary, St. Albert and Edmonton get a map only; Lethbridge gets a page and text;
     * the rest get text only. A city or province matched by no branch never reaches openOutageMap,
     * so the screen keeps its layout defaults.
     */
    private void setOutageUrl(){
        String na_string = getResources().getString(R.string.not_available);
        String outageUrl = na_string;
        String provider = na_string;
        String outageInfo = na_string;

        if(userProvince.equals(getResources().getString(R.string.ontario_lower_case))) {
            outageUrl = getResources().getString(R.string.hydroone_outage_url);
            provider = getResources().getString(R.string.outage_map_provided) + " " +
                    getResources().getString(R.string.hydro_one);
            openOutageMap(outageUrl,provider,outageInfo);
        }
        else {  // For any province other than Ontario
            if(userProvince.equals(getResources().getString(R.string.alberta_lower_case))) {
                switch (userCity) {
                    case "Calgary":
                        outageUrl = getResources().getString(R.string.enmax_outage_url);
                        provider = getResources().getString(R.string.outage_map_provided) + " " +
                                getResources().getString(R.string.enmax);
                        openOutageMap(outageUrl,provider,outageInfo);
                        break;
                    case "St. Albert":
                        outageUrl = getResources().getString(R.string.fortisalberta_outage_url);
                        provider = getResources().getString(R.string.outage_map_provided) + " " +
                                getResources().getString(R.string.fortis_alberta);
                        openOutageMap(outageUrl,provider,outageInfo);
                        break;
                    case "Edmonton":
                        outageUrl = getResources().getString(R.string.epcor_outage_url);
                        provider = getResources().getString(R.string.outage_map_provided) + " " +
                                getResources().getString(R.string.epcor);
                        openOutageMap(outageUrl,provider,outageInfo);
                        break;
                    case "Red Deer":
                        provider = getResources().getString(R.string.red_deer_electric);
                        outageInfo = getResources().getString(R.string.red_deer_outage_info);
                        openOutageMap(outageUrl,provider,outageInfo);
                        break;
                    case "Lethbridge":
                        outageUrl = getResources().getString(R.string.lethbridge_city_news_url);
                        provider = getResources().getString(R.string.lethbridge_electric);
                        outageInfo = getResources().getString(R.string.lethbridge_outage_info);
                        openOutageMap(outageUrl,provider,outageInfo);
                        break;
                    case "Medicine Hat":
                        provider = getResources().getString(R.string.medicine_hat_electric);
                        outageInfo = getResources().getString(R.string.medicine_hat_outage_info);
                        openOutageMap(outageUrl, provider,outageInfo);
                        break;
                    case "Grande Prairie":
                        provider = getResources().getString(R.string.atco_electric);
                        outageInfo = getResources().getString(R.string.grande_prairie_outage_info);
                        openOutageMap(outageUrl, provider,outageInfo);
                        break;
                    // Reuses the provider and info resources of the Grande Prairie case.
                    case "Fort McMurray":
                        provider = getResources().getString(R.string.atco_electric);
                        outageInfo = getResources().getString(R.string.grande_prairie_outage_info);
                        openOutageMap(outageUrl, provider,outageInfo);
                        break;
                }

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_outage);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.app_name));
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
           userProvince = extras.getString(getResources().getString(R.string.province));
           userCity = extras.getString(getResources().getString(R.string.city));
        }

        myWebView = (WebView) findViewById(R.id.webview_outage);
        // The client and JavaScript are configured before setOutageUrl, which may call loadUrl on
        // this WebView straight away.
        myWebView.setWebViewClient(new OutageWebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(true);

        setOutageUrl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up
        // to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up goes through onBackPressed, not onKeyDown, so it leaves the screen at once rather
        // than stepping back through the WebView's history.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
