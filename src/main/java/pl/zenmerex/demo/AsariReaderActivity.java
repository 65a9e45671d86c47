/*
 * Drives an in-app WebView over asari.pro pages and collects offer records from them into a JSON
 * array that is handed back to the caller. Once the start button is pressed, capture runs a script
 * on the loaded page that finds an offer number and reads labeled fields, images and the title.
 * Each finished capture calls discoverAndContinue, which queues unvisited links and loads the next
 * one after a delay, and that load in turn schedules the next capture. The flags started, halted
 * and busy gate every step, and finishAndReturn returns the offers as an offers_json extra.
 */
package pl.zenmerex.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsariReaderActivity extends Activity {
    /**
     * capture returns at once when offers already holds 500 entries, so no further page is read,
     * not even to merge into an offer already stored.
     */
    private static final int LIMIT = 500;
    /**
     * Bounds both the number of crawl loads counted in pages and the length of the pending queue.
     */
    private static final int MAX_PAGES = 600;
    private WebView browser; private TextView status;
    /**
     * Offer objects in the order they were first captured; seen holds their external_id values for
     * the duplicate check.
     */
    private JSONArray offers = new JSONArray();
    private HashSet<String> seen = new HashSet<>();
    /**
     * pending is a FIFO of links still to load, visited holds URLs already loaded or already
     * harvested for links, and busy is true while capture's script is being evaluated.
     */
    private boolean auto = true; private ArrayDeque<String> pending = new ArrayDeque<>(); private HashSet<String> visited = new HashSet<>(); private boolean started=false, halted=false; private int pages=0; private boolean busy=false;
    private String originHost = "";

    private boolean allowed(String url){ try{Uri u=Uri.parse(url);String h=u.getHost();return "https".equalsIgnoreCase(u.getScheme())&&h!=null&&(h.equalsIgnoreCase("asari.pro")||h.toLowerCase(Locale.ROOT).endsWith(".asari.pro"));}catch(Exception e){return false;} }
    private void update(){status.setText("ASARI AutoSync: "+offers.length()+" ofert • "+pages+" stron • kolejka "+pending.size()+"\nPo zakończeniu dane trafią do D1.");}

    @Override public void onCreate(Bundle s){
        // The light status bar flag makes the icons dark so they stay visible on the white bar.
        super.onCreate(s);getWindow().setStatusBarColor(Color.WHITE);getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(Color.WHITE);
        status=new TextView(this);status.setTextColor(Color.BLACK);status.setPadding(18,15,18,15);r.addView(status);
        LinearLayout row=new LinearLayout(this); Button go=new Button(this);go.setText("Start AutoSync");row.addView(go,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));Button done=new Button(this);done.setText("Zakończ i zapisz");row.addView(done,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));r.addView(row);
        // JavaScript must be on because both capture and link discovery work through
        // evaluateJavascript.
        browser=new WebView(this); browser.getSettings().setJavaScriptEnabled(true); browser.getSettings().setDomStorageEnabled(true);
        browser.setWebViewClient(new WebViewClient(){
            // Returning true cancels navigation to any URL that allowed rejects, keeping the
            // WebView on asari.pro; this String overload serves older platform levels.
            @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return !allowed(u);}
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest q){return !allowed(q.getUrl().toString());}
            // Schedules capture 1.8 s after a finished load, giving the page time to render, but
            // only while the session runs and the page is still on asari.pro.
            @Override public void onPageFinished(WebView v,String u){if(started&&!halted&&allowed(u))v.postDelayed(AsariReaderActivity.this::capture,1800);}
        });
        r.addView(browser,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(r); update();
        // The first click starts the session and captures the current page; later clicks toggle
        // pause, and resuming captures the current page, which may have loaded during the pause,
        // and continues the link crawl.
        go.setOnClickListener(v->{if(!started){started=true;halted=false;go.setText("Pauza");capture();}else{halted=!halted;go.setText(halted?"Wznów":"Pauza");if(!halted)capture();}update();});
        done.setOnClickListener(v->finishAndReturn());
        // A missing or non-asari.pro url extra shows a toast and closes the activity before
        // anything loads.
        String url=getIntent().getStringExtra("url"); if(!allowed(url)){Toast.makeText(this,"Niepoprawny adres ASARI.",Toast.LENGTH_LONG).show();finish();return;} browser.loadUrl(url);
    }

    private void capture(){
        // busy stays set until the script's callback, so overlapping page-finish events cannot
        // start a second evaluation.
        if(busy||browser==null||!allowed(browser.getUrl())||offers.length()>=LIMIT)return;busy=true;
        // The script returns null unless the page text holds an offer number of the form
        // digits/digits/code with one of ten listed codes, such as 123/4567/OMS. Fields come from
        // "Label: value" lines (taking the next line when nothing follows the colon), known labels
        // standing alone with their value on the next line, and colon-bearing table or detail
        // elements. pick compares keys ignoring case, diacritics and a trailing colon; number
        // drops whitespace and takes the first number, so "450 000 zł" gives 450000 and "52,5 m²"
        // gives 52.5.
        String js="(function(){"+
"try {"+
" const body=document.body;if(!body)return null;"+
" const text=(body.innerText||'').slice(0,65000);"+
" const match=text.match(/\\b\\d+\\/\\d+\\/(?:OMS|OMW|ODS|ODW|OGS|OGW|OLS|OLW|OHS|OHW)\\b/i);"+
" if(!match)return null;"+
" const lines=text.split(/\\n/).map(x=>x.trim()).filter(Boolean);"+
" const normalize=x=>x.toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/\\s+/g,' ').replace(/:$/,'').trim();"+
" const labels=['Cena','Cena za m\u00b2','Liczba pokoi','Rok budowy','Powierzchnia','Pi\u0119tro','Gara\u017c','Parking','Rynek','Rodzaj nieruchomo\u015bci','Typ nieruchomo\u015bci','Miasto','Dzielnica','Adres','Status','Winda','Balkon','Taras','Ogrzewanie','Stan nieruchomo\u015bci'];"+
" const fields={};"+
" for(let i=0;i<lines.length;i++){"+
"  const line=lines[i], colon=line.indexOf(':');"+
"  if(colon>0&&colon<65&&line.length<350)fields[line.slice(0,colon).trim()]=line.slice(colon+1).trim()||lines[i+1]||'';"+
"  const label=labels.find(k=>normalize(k)===normalize(line));"+
"  if(label&&lines[i+1]&&lines[i+1].length<200)fields[label]=lines[i+1];"+
" }"+
" document.querySelectorAll('tr,dt,dd,[class*=detail],[class*=parameter]').forEach(el=>{"+
"  if(Object.keys(fields).length>180)return;"+
"  const t=(el.innerText||'').trim(), k=t.indexOf(':');"+
"  if(k>0&&k<65&&t.length<400)fields[t.slice(0,k).trim()]=t.slice(k+1).trim();"+
" });"+
" const pick=(...names)=>{for(const name of names){const key=Object.keys(fields).find(k=>normalize(k)===normalize(name));if(key&&fields[key])return fields[key];}return null;};"+
" const number=v=>{if(!v)return null;const m=String(v).replace(/\\s/g,'').match(/\\d+(?:[,.]\\d+)?/);return m?Number(m[0].replace(',','.')):null;};"+
" const images=[...document.images].map(el=>el.currentSrc||el.src).filter(x=>x&&x.startsWith('https://')).slice(0,50);"+
" const title=document.querySelector('h1,h2');"+
" return JSON.stringify({"+
"  external_id:match[0],title:title?(title.innerText||'').trim().slice(0,250):'ASARI '+match[0],"+
"  city:pick('Miasto'),district:pick('Dzielnica'),"+
"  price:number(pick('Cena')),area:number(pick('Powierzchnia','Powierzchnia u\u017cytkowa')),"+
"  rooms:number(pick('Liczba pokoi','Pokoje')),floor:pick('Pi\u0119tro'),"+
"  yearBuilt:pick('Rok budowy'),garage:pick('Gara\u017c'),parking:pick('Parking'),"+
"  property_type:pick('Rodzaj nieruchomo\u015bci','Typ nieruchomo\u015bci'),market:pick('Rynek'),"+
"  status:pick('Status'),custom_fields:fields,description:pick('Opis nieruchomo\u015bci','Opis oferty','Opis'),images:images,source_url:location.href"+
" });"+
"}catch(e){return null;}"+
"})()";
        // busy is cleared first so the next page can be captured; a "null" result means the page
        // had no offer number, so nothing is read from it.
        browser.evaluateJavascript(js,val->{busy=false; if(val!=null&&!"null".equals(val)) try{
            // The callback receives the script's return value as a JSON string literal, so
            // wrapping it in brackets and reading element 0 unquotes it before it is parsed as the
            // offer object.
            String raw=new JSONArray("["+val+"]").getString(0); JSONObject o=new JSONObject(raw); String id=o.optString("external_id");
            if(id.isEmpty())return;
            // A repeat visit to an offer already stored is merged into the existing record instead
            // of adding a second one.
            if(seen.contains(id)){
                for(int i=0;i<offers.length();i++){
                    JSONObject existing=offers.optJSONObject(i);
                    if(existing!=null&&id.equals(existing.optString("external_id"))){
                        JSONObject oldFields=existing.optJSONObject("custom_fields"), newFields=o.optJSONObject("custom_fields");
                        // New custom fields overwrite old keys of the same name, while keys found
                        // only earlier are kept.
                        if(oldFields!=null&&newFields!=null)for(Iterator<String> i2=newFields.keys();i2.hasNext();){String k=i2.next();oldFields.put(k,newFields.opt(k));}
                        // Only non-null, non-empty values replace stored ones, so with a stored
                        // price of 450000 and a new price of null, 450000 remains.
                        for(String k:new String[]{"city","district","price","area","rooms","floor","yearBuilt","garage","parking","property_type","market","status"}){Object v=o.opt(k);if(v!=null&&v!=JSONObject.NULL&&!"".equals(v))existing.put(k,v);}
                        // The longer of the two descriptions is kept.
                        String ed=existing.optString("description"), nd=o.optString("description"); if(nd.length()>ed.length())existing.put("description",nd); break;
                    }
                }
            } else { seen.add(id); offers.put(o); }
            update();
        }catch(Exception e){status.setText("Nie udało się odczytać danych tej karty: "+e.getMessage());}
        // Sits outside the if and the try, so the crawl also continues from a page without an
        // offer number and after a parse error.
        if(started&&!halted)discoverAndContinue(); });
    }

    private void discoverAndContinue(){
        // Records the current URL now, since the page may change before the asynchronous callback
        // marks it visited.
        if(!started||halted||busy||browser==null||pages>=MAX_PAGES||!allowed(browser.getUrl()))return;String cur=browser.getUrl();
        // Lists up to 1200 anchor targets whose hostname ends with asari.pro; allowed filters them
        // again in Java, adding the https and dot-boundary checks.
        browser.evaluateJavascript("(function(){return JSON.stringify(Array.from(document.querySelectorAll('a[href]')).map(a=>a.href).filter(u=>{try{return new URL(u).hostname.endsWith('asari.pro')}catch(e){return false}}).slice(0,1200))})()",raw->{
            // A link is queued only if it was never visited, is not already queued, and the queue
            // holds fewer than 600 entries.
            try{String arr=new JSONArray("["+raw+"]").getString(0); JSONArray links=new JSONArray(arr); for(int i=0;i<links.length();i++){String u=links.optString(i);if(allowed(u)&&!visited.contains(u)&&!pending.contains(u)&&pending.size()<MAX_PAGES)pending.add(u);} if(cur!=null)visited.add(cur); update();
                // After 2.5 s, and only if the session is still running with no capture in flight,
                // queued links are taken in order, skipping those visited meanwhile; the first new
                // one is counted and loaded, and its load finish triggers the next capture. An
                // empty queue ends the crawl with a summary in the status line.
                browser.postDelayed(()->{ if(!started||halted||busy)return; while(!pending.isEmpty()&&pages<MAX_PAGES){String next=pending.removeFirst(); if(visited.add(next)){pages++;browser.loadUrl(next);update();return;}} if(pending.isEmpty())status.setText("Przejrzano dostępne linki. Zebrano "+offers.length()+" ofert. Zakończ i zapisz."); },2500);
            }catch(Exception e){status.setText("Lista linków nie jest dostępna. Zakończ sesję lub otwórz listę ofert.");}
        });
    }

    private void finishAndReturn(){
        // RESULT_OK and the offers_json extra are set only when at least one offer was collected;
        // otherwise the activity finishes with the default canceled result.
        if(offers.length()>0){Intent i=new Intent();i.putExtra("offers_json",offers.toString());setResult(RESULT_OK,i);}finish();
    }
    /**
     * Back returns the collected offers instead of discarding them.
     */
    @Override public void onBackPressed(){finishAndReturn();}
    /**
     * Nulling browser makes capture and discoverAndContinue return early on any later call.
     */
    @Override protected void onDestroy(){if(browser!=null){ browser.destroy(); browser=null; } super.onDestroy();}
}
