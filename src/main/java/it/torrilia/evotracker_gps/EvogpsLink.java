/*
 * Shows a hub page inside a WebView. The "type" extra chooses the page and title; any other value,
 * or a missing one, gives a toast and finishes. The URL is the stored hub base address with the
 * page name appended directly, then the token and operator id added as encoded query parameters.
 * The base address must therefore end where a page name can follow. Back steps through the web
 * history before leaving the screen.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web page of the EVOGPS hub (preference "server_hub_link") opened from the main menu, like
 * EvogpsHub: "type" 1 is the dashboard ("Cruscotto"), 2 the resource booking ("Prenotazione
 * risorse"). The user's web token and operator id go as query parameters.
 */
public class EvogpsLink extends Activity {

    public static final int TYPE_CRUSCOTTO = 1;
    public static final int TYPE_PRENOTAZIONE_RISORSE = 2;

    private Context context;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.evogpslink);
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

            mWebView = findViewById(R.id.webView);
            // The hub pages get JavaScript and DOM storage. A plain WebViewClient keeps link
            // navigation inside this WebView rather than opening a browser.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setWebViewClient(new WebViewClient());

            String pagina;
            // A missing extra reads as 0 and falls to the default branch.
            switch (getIntent().getIntExtra("type", 0)) {
                case TYPE_CRUSCOTTO:
                    pagina = "cruscotto.aspx";
                    setTitle(databaseHelper.getCustomSezione("sezione_cruscotto", "Cruscotto"));
                    break;
                case TYPE_PRENOTAZIONE_RISORSE:
                    pagina = "prenotazionerisorse.aspx";
                    setTitle("Prenotazione risorse");
                    break;
                default:
                    Utils.toastShort(context, null, "Pagina non disponibile");
                    finish();
                    return;
            }
            Uri uri = Uri.parse(Utils.getStringPreference(context, "server_hub_link") + pagina).buildUpon()
                    .appendQueryParameter("token", Utils.getStringPreference(context, "token_utente_web"))
                    .appendQueryParameter("id_operatore", String.valueOf(Utils.getIdOperatore(context)))
                    .build();
            mWebView.loadUrl(uri.toString());
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onBackPressed() {
        // mWebView is null when onCreate failed before finding the view, so back then simply
        // leaves.
        if (mWebView != null && mWebView.canGoBack()) mWebView.goBack();
        else super.onBackPressed();
    }
}
