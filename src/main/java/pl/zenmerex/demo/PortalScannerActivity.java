/*
 * Loads a listing page from a fixed set of property portals in an invisible WebView, scrolls it in
 * steps while injected JavaScript collects text, short field texts, https images and tel/mailto
 * links, then returns a merged JSON snapshot to the caller as the scan_json extra with RESULT_OK.
 * onPageFinished starts the automatic run: step performs up to seven scroll rounds that accumulate
 * data in a page-side object, and scan combines that with the current DOM. scanGeneration acts as
 * a token: new runs, manual rescans, success and onDestroy increment it so delayed steps from
 * older runs exit.
 */
package pl.zenmerex.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PortalScannerActivity extends Activity {

    private WebView page;
    private ProgressBar progress;
    private TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String initialHost;
    /**
     * Counts scroll rounds of the current run, from 0 up to 7.
     */
    private int round = 0;
    private boolean finished = false;
    private int scanGeneration = 0;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing url parses from an empty string with no scheme, so the activity finishes
        // without a result just as for non-https or unlisted hosts.
        String given = getIntent().getStringExtra("url"); Uri u = Uri.parse(given==null ? "" : given);
        if (!"https".equalsIgnoreCase(u.getScheme()) || !allowed(u.getHost())) { finish(); return; }
        initialHost = u.getHost();

        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        status = new TextView(this); status.setTextColor(Color.BLACK); status.setPadding(20,14,20,14); status.setText("Trwa skanowanie ogłoszenia…"); root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgress(5);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,16));
        TextView note = new TextView(this); note.setText("Telefon i e-mail mogą nie zostać pobrane, ponieważ portale często nie udostępniają ich publicznie."); note.setTextColor(0xFF444444); note.setPadding(20,20,20,20); root.addView(note);
        page = new WebView(this);
        // Mixed content is never allowed, so http subresources of the https page are not loaded.
        page.getSettings().setJavaScriptEnabled(true); page.getSettings().setDomStorageEnabled(true); page.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        page.setWebViewClient(new WebViewClient(){
            // Returning true blocks the navigation, so any link or redirect leaving https on an
            // allowed host is not followed.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ Uri x=r.getUrl(); return !"https".equalsIgnoreCase(x.getScheme())||!allowed(x.getHost()); }
            // This can fire more than once; each call starts a fresh generation, abandoning any
            // run still pending.
            @Override public void onPageFinished(WebView v, String url){ status.setText("Strona załadowana. Odczytuję dane i zdjęcia…"); progress.setProgress(18); startAutomaticScan(); }
            // Only main-frame failures are reported; failed images or scripts are ignored.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e){ if(r.isForMainFrame()) status.setText("Nie udało się otworzyć strony. Sprawdź połączenie lub zabezpieczenia portalu."); }
        });
        // The page is laid out at 1x1 and fully transparent; only the scanner panel is visible.
        page.setAlpha(0f);
        root.addView(page, new LinearLayout.LayoutParams(1, 1));
        // Invalidates pending steps and runs the final extraction straight away, without scroll
        // rounds.
        Button scan = new Button(this); scan.setText("Skanuj ponownie ręcznie"); scan.setOnClickListener(v->{scanGeneration++; finished=false; scan();}); root.addView(scan);
        Button back = new Button(this); back.setText("Wróć bez zapisywania"); back.setOnClickListener(v->finish()); root.addView(back);
        setContentView(root); page.loadUrl(given);
    }

    /**
     * The first round waits 2200 ms after the page finishes loading.
     */
    private void startAutomaticScan(){ int generation=++scanGeneration; round=0; finished=false; handler.postDelayed(()->step(generation),2200); }
    private void step(int generation){
        // Exits when the activity is closing, the WebView is gone, a newer run has started or the
        // result is already delivered.
        if(isFinishing()||page==null||generation!=scanGeneration||finished) return;
        // Progress climbs by 10 per round, e.g. round 1 shows 28 and round 7 shows 88; the call
        // after round 7 hands over to scan.
        if(round>=7){ scan(); return; } round++; status.setText("Trwa skanowanie — analizuję sekcję " + round + " z 7…"); progress.setProgress(18+round*10);
        // Each round adds body text of up to 30000 characters, at most 80 https image URLs, field
        // texts under 180 characters up to 500, and tel/mailto links, skipping exact duplicates,
        // then scrolls to innerHeight times the round number, capped at the page height.
        String js="(function(){try{window.__ha94=window.__ha94||{text:[],fields:[],images:[],contacts:[],jsonld:[]};let a=window.__ha94;let t=document.body?.innerText||'';if(t&&!a.text.includes(t.slice(0,30000)))a.text.push(t.slice(0,30000));document.querySelectorAll('img').forEach(e=>{let x=e.currentSrc||e.src;if(x&&/^https:\\/\\//.test(x)&&!a.images.includes(x)&&a.images.length<80)a.images.push(x)});document.querySelectorAll('dt,dd,th,td,li').forEach(e=>{let x=e.innerText?.trim();if(x&&x.length<180&&!a.fields.includes(x)&&a.fields.length<500)a.fields.push(x)});document.querySelectorAll('a[href^=\"tel:\"],a[href^=\"mailto:\"]').forEach(e=>{if(!a.contacts.includes(e.href))a.contacts.push(e.href)});window.scrollTo(0,Math.min(document.documentElement.scrollHeight,window.innerHeight*"+round+"));return document.documentElement.scrollHeight;}catch(e){return String(e)}})()";
        // The returned value is ignored; the next round is posted 950 ms after the script
        // completes.
        page.evaluateJavascript(js,value->handler.postDelayed(()->step(generation),950));
    }
    private void scan(){
        status.setText("Przygotowuję podgląd oferty…"); progress.setProgress(93);
        // Merges accumulated and current data: text is joined and cut to 120000 characters,
        // unparsable JSON-LD blocks are skipped, and images, contacts and fields are deduplicated
        // with images capped at 80 and fields at 500. The title falls back from og:title to the
        // document title, and the image from og:image to the first collected image.
        String js="(function(){try{const a=window.__ha94||{};const txt=[...(a.text||[]),document.body?.innerText||''].join('\\n').slice(0,120000);const meta=k=>document.querySelector('meta[property=\\\"'+k+'\\\"],meta[name=\\\"'+k+'\\\"]')?.content||'';let json=[];document.querySelectorAll('script[type=\\\"application/ld+json\\\"]').forEach(e=>{try{let o=JSON.parse(e.textContent);json.push(o)}catch(x){}});let images=[...(a.images||[]),...[...document.images].map(x=>x.currentSrc||x.src)].filter(x=>/^https:\\/\\//.test(x)).filter((x,i,all)=>all.indexOf(x)===i).slice(0,80);let links=[...document.querySelectorAll('a[href^=\\\"tel:\\\"],a[href^=\\\"mailto:\\\"]')].map(a=>a.href).slice(0,20);let fields=[...document.querySelectorAll('dt,dd,th,td,li')].map(e=>e.innerText?.trim()).filter(x=>x&&x.length<180).slice(0,400);links=[...(a.contacts||[]),...links].filter((x,i,all)=>all.indexOf(x)===i);fields=[...(a.fields||[]),...fields].filter((x,i,all)=>all.indexOf(x)===i).slice(0,500);return JSON.stringify({title:meta('og:title')||document.title||'',description:meta('og:description')||meta('description')||'',image:meta('og:image')||images[0]||'',url:location.href,text:txt,images:images,contacts:links,fields:fields,jsonld:json});}catch(e){return JSON.stringify({error:String(e)})}})()";
        // evaluateJavascript delivers the result as a JSON string literal, so JSONTokener first
        // unwraps it to the inner JSON text; a page-side error keeps the activity open, while
        // success bumps the generation and returns the text to the caller.
        page.evaluateJavascript(js,new ValueCallback<String>(){ @Override public void onReceiveValue(String v){ try{ String json=new JSONTokener(v).nextValue().toString(); JSONObject o=new JSONObject(json); if(o.has("error")){status.setText("Błąd skanowania: "+o.optString("error"));return;} finished=true; progress.setProgress(100); scanGeneration++; Intent i=new Intent(); i.putExtra("scan_json",json); setResult(Activity.RESULT_OK,i); finish(); }catch(Exception e){status.setText("Nie można odczytać danych strony: "+e.getMessage());}}});
    }
    /**
     * Bumping the generation and removing callbacks before destroying the WebView stops any queued
     * step from reaching it.
     */
    @Override public void onDestroy(){ scanGeneration++; handler.removeCallbacksAndMessages(null); if(page!=null){page.destroy(); page=null;} super.onDestroy(); }
    static boolean allowed(String h){ if(h==null)return false; h=h.toLowerCase(Locale.ROOT); String[] a={"otodom.pl","olx.pl","gratka.pl","morizon.pl","nieruchomosci-online.pl","domiporta.pl","adresowo.pl"}; for(String r:a) if(h.equals(r)||h.endsWith("."+r)) return true; return false; }
}
