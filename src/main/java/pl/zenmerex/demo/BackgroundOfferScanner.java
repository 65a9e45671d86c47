/*
 * Loads offer pages one at a time in a hidden 1x1 WebView attached to the given activity and
 * reports progress, a JSON payload or an error for each job id through Listener. enqueue checks
 * and queues a job, and next builds a fresh WebView for the head of the queue. After the page
 * finishes it runs six scroll steps that gather image URLs, then finishScan extracts metadata,
 * text, contacts, table cells and JSON-LD. A token ties every delayed callback to its job, so
 * callbacks from a finished or failed job do nothing, and cleanup frees the WebView before
 * starting the next job.
 */
package pl.zenmerex.demo;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayDeque;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class BackgroundOfferScanner {
  public interface Listener { void progress(String id,int percent); void complete(String id,String payload); void error(String id,String message); }
  private final Activity activity; private final Listener listener; private final Handler h=new Handler(Looper.getMainLooper());
  /**
   * jobs holds {id, url} pairs; current is the running job or null, and ready ensures only the
   * first page-finish of a job starts the steps.
   */
  private final ArrayDeque<String[]> jobs=new ArrayDeque<>(); private String[] current; private WebView web; private int token=0,steps=0; private boolean ready=false,destroyed=false;

  public BackgroundOfferScanner(Activity activity,Listener listener){this.activity=activity;this.listener=listener;}

  public void enqueue(String id,String url){
    Uri u=Uri.parse(url==null?"":url);
    // A null url becomes empty and fails the scheme check; rejected addresses are reported to the
    // listener at once and never queued.
    if(!"https".equalsIgnoreCase(u.getScheme())||!PortalScannerActivity.allowed(u.getHost())){
      listener.error(id,"Nieobsługiwany adres ogłoszenia HTTPS"); return;
    }
    // Rejects only when more than 40 jobs wait, so up to 41 can queue besides the one running.
    if(jobs.size()>40){listener.error(id,"Kolejka skanowania jest pełna"); return;}
    jobs.add(new String[]{id,url}); next();
  }

  private void next(){
    if(destroyed||current!=null||jobs.isEmpty())return;
    // Each job bumps token and keeps its value in t, which every later callback compares against
    // token.
    current=jobs.poll(); steps=0; ready=false; int t=++token; listener.progress(current[0],3);
    web=new WebView(activity); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.getSettings().setLoadsImagesAutomatically(true);
    // A 1x1 size with zero alpha keeps the WebView attached to the window yet not visible.
    FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(1,1); activity.addContentView(web,p); web.setAlpha(0f);
    web.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){Uri uri=r.getUrl();return !("https".equalsIgnoreCase(uri.getScheme())&&PortalScannerActivity.allowed(uri.getHost()));}
      // Waits 2.2 s after the first finished load before the first scroll step.
      @Override public void onPageFinished(WebView v,String url){if(t!=token||ready)return;ready=true;listener.progress(current[0],20);h.postDelayed(()->step(t),2200);}
      // Only main-frame errors fail the job; failed subresources are ignored.
      @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())fail("Nie udało się otworzyć strony");}
    });
    // The timeout is a single shared Runnable, so cleanup's removeCallbacks cancels it once the
    // job ends.
    h.postDelayed(timeout,35000); web.loadUrl(current[1]);
  }
  private final Runnable timeout=()->fail("Przekroczono czas odczytu strony");
  private void step(int t){
    if(destroyed||t!=token||current==null||web==null)return;
    // six scroll passes before the final extraction
    if(steps++>=6){finishScan(t);return;}
    // steps has already been incremented here, so progress runs 33, 44 and so on up to 88 over the
    // six passes.
    listener.progress(current[0],Math.min(90,22+steps*11));
    // window.__ha persists across passes on the same page, gathering up to 80 distinct https image
    // URLs that scrolling may reveal; pass n scrolls to n viewport heights, capped at the page
    // height.
    String js="(function(){try{window.__ha=window.__ha||{images:[]};document.querySelectorAll('img').forEach(e=>{let s=e.currentSrc||e.src;if(s&&s.startsWith('https://')&&!window.__ha.images.includes(s)&&window.__ha.images.length<80)window.__ha.images.push(s)});window.scrollTo(0,Math.min(document.documentElement.scrollHeight,innerHeight*"+steps+"));return 1}catch(e){return 0}})()";
    // Each next pass starts 750 ms after the previous script returns.
    web.evaluateJavascript(js,v->h.postDelayed(()->step(t),750));
  }

  private void finishScan(int t){
    if(t!=token||current==null)return; listener.progress(current[0],94); String js="(function(){try{"
      +"let m=k=>document.querySelector('meta[property=\"'+k+'\"],meta[name=\"'+k+'\"]')?.content||'';"
      +"let ld=[];document.querySelectorAll('script[type=\"application/ld+json\"]').forEach(e=>{try{ld.push(JSON.parse(e.textContent))}catch(z){}});"
      +"let scope=document.querySelector('main article,[data-testid*=\"ad-description\"],main')||document.body;"
      +"let txt=(scope?.innerText||'').slice(0,35000);"
      +"let images=[m('og:image'),...(window.__ha?.images||[])].filter(x=>x&&x.startsWith('https://'));"
      +"let links=[...document.querySelectorAll('a[href^=\"tel:\"],a[href^=\"mailto:\"]')].map(e=>e.href).slice(0,20);"
      +"let fields=[...scope.querySelectorAll('dt,dd,th,td')].map(e=>e.innerText?.trim()).filter(x=>x&&x.length<150).slice(0,160);"
      +"return JSON.stringify({title:m('og:title')||document.title||'',description:m('og:description')||m('description')||'',image:images[0]||'',url:location.href,text:txt,images:[...new Set(images)].slice(0,60),contacts:links,fields:fields,jsonld:ld});"
      +"}catch(e){return JSON.stringify({error:String(e)})}})()";
    // JSONTokener turns the quoted string returned by the WebView into the inner JSON text, which
    // is parsed only to look for an error key; the listener receives that text unchanged.
    web.evaluateJavascript(js,raw->{if(t!=token||current==null)return;try{String json=new JSONTokener(raw).nextValue().toString();JSONObject o=new JSONObject(json);if(o.has("error")){fail(o.optString("error"));return;}String id=current[0];listener.progress(id,100);listener.complete(id,json);cleanup();}catch(Exception e){fail("Błąd analizy danych");}});
  }
  /**
   * With no current job, a late timeout or a second error does nothing.
   */
  private void fail(String msg){String id=current==null?null:current[0];if(id==null)return;listener.error(id,msg);cleanup();}
  /**
   * The token bump voids pending steps of the finished job, and the next job starts 150 ms
   * later.
   */
  private void cleanup(){h.removeCallbacks(timeout);token++;if(web!=null){web.stopLoading();if(web.getParent() instanceof ViewGroup)((ViewGroup)web.getParent()).removeView(web);web.destroy();web=null;}current=null;h.postDelayed(this::next,150);}
  /**
   * Stops all work for good: destroyed blocks next and step, the queue is emptied, and every
   * pending handler callback, including the timeout, is removed.
   */
  public void destroy(){destroyed=true;jobs.clear();h.removeCallbacksAndMessages(null);if(web!=null){web.destroy();web=null;}}
}
