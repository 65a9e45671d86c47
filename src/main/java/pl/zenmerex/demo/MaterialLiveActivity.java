/*
 * Shows a full-screen back-camera preview and sends camera JPEG frames as a base64 data URL in
 * JSON to an HTTPS endpoint read from preferences, then writes the returned material name and
 * confidence into a bottom panel. Control runs from the texture becoming available (or onResume)
 * to openCamera, then the device and session callbacks, which start a repeating preview and the
 * analyze loop. Each JPEG reaching the ImageReader goes to send, which posts on the network
 * executor and updates the labels on the UI thread. The busy flag, shared by the main and network
 * threads, keeps one upload in flight and drops frames that arrive meanwhile; onPause stops the
 * loop and releases session, camera and reader, and a camera that finishes opening after onPause
 * is closed at once.
 */
package pl.zenmerex.demo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MaterialLiveActivity extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * camera, session and reader are filled in asynchronously by openCamera and its callbacks, so
     * they stay null until the device is open and the session is configured. paused is true from
     * onPause to onResume.
     */
    TextureView preview; CameraDevice camera; CameraCaptureSession session; ImageReader reader; boolean paused;
    TextView tile, sub; String endpoint = ""; Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor serialises uploads; busy is set before a request is queued and
     * cleared in its finally block.
     */
    ExecutorService net = Executors.newSingleThreadExecutor(); volatile boolean busy=false;
    /**
     * Reschedules itself every 3000 ms until onPause removes it; the first run is posted 1800 ms
     * after the session is configured.
     */
    Runnable analyze = new Runnable(){ public void run(){ captureFrame(); h.postDelayed(this,3000);} };

    @Override public void onCreate(Bundle b) { super.onCreate(b);
        getWindow().setStatusBarColor(Color.rgb(248,250,252));
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(Color.rgb(248,250,252));
        // Read once per creation; the empty default makes send show the missing-configuration
        // message instead of uploading.
        endpoint = getSharedPreferences("zenmerex",MODE_PRIVATE).getString("materialEndpoint","");
        FrameLayout root = new FrameLayout(this); preview = new TextureView(this); preview.setSurfaceTextureListener(this);
        // The preview fills the screen, and the top bar and sheet are overlaid on it.
        root.addView(preview,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout top = new LinearLayout(this); top.setPadding(18,18,18,8); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(0xEEFFFFFF);
        TextView title = label("ROZPOZNAWANIE MATERIAŁU · AI",16,true); top.addView(title,new LinearLayout.LayoutParams(0,64,1));
        Button back = new Button(this); back.setText("←"); back.setTextColor(Color.BLACK); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(64,64));
        root.addView(top,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,82,Gravity.TOP));
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(22,16,22,16); sheet.setBackgroundColor(0xF5FFFFFF);
        tile=label("Oczekiwanie na zdjęcie",20,true); sub=label("Do rozpoznawania potrzebny jest skonfigurowany serwer AI.",13,false); sheet.addView(tile); sheet.addView(sub);
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM); p.setMargins(18,0,18,28); root.addView(sheet,p); setContentView(root);
    }
    /**
     * Sizes are in sp.
     */
    TextView label(String s,int sz,boolean bold){TextView x=new TextView(this);x.setText(s);x.setTextColor(Color.BLACK);x.setTextSize(sz);x.setTypeface(null,bold?Typeface.BOLD:Typeface.NORMAL);return x;}

    void openCamera(){
        // Without the permission it asks and returns at once; the camera is opened on a later call
        // such as onResume.
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},7);return;}
        // Uses the first camera whose LENS_FACING is BACK; if none is found the thrown message
        // ends up in the tile label.
        try{CameraManager cm=(CameraManager)getSystemService(CAMERA_SERVICE);String id=null;for(String c:cm.getCameraIdList()){Integer f=cm.getCameraCharacteristics(c).get(CameraCharacteristics.LENS_FACING);if(f!=null&&f==CameraCharacteristics.LENS_FACING_BACK){id=c;break;}}if(id==null)throw new Exception("Brak tylnej kamery");
        // The reader holds at most 2 JPEG images of 640x480; acquireLatestImage skips older ones,
        // plane 0 carries the compressed bytes, and the image is always closed so the reader does
        // not run out of buffers.
        reader=ImageReader.newInstance(640,480,ImageFormat.JPEG,2); reader.setOnImageAvailableListener(r->{Image im=null;try{im=r.acquireLatestImage();if(im!=null){ByteBuffer buf=im.getPlanes()[0].getBuffer();byte[] data=new byte[buf.remaining()];buf.get(data);send(data);}}catch(Exception ignored){}finally{if(im!=null)im.close();}},h);
        // The repeating preview request targets both the screen surface and the reader, so JPEGs
        // reach the listener continuously as well as from captureFrame, with busy throttling
        // uploads.
        cm.openCamera(id,new CameraDevice.StateCallback(){public void onOpened(CameraDevice c){if(paused){c.close();return;}camera=c;try{Surface s=new Surface(preview.getSurfaceTexture());Surface rs=reader.getSurface();CaptureRequest.Builder b=c.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);b.addTarget(s);b.addTarget(rs);c.createCaptureSession(Arrays.asList(s,rs),new CameraCaptureSession.StateCallback(){public void onConfigured(CameraCaptureSession sess){session=sess;try{b.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);sess.setRepeatingRequest(b.build(),null,h);h.postDelayed(analyze,1800);}catch(Exception ignored){}}public void onConfigureFailed(CameraCaptureSession sess){}},h);}catch(Exception ignored){}}
        public void onDisconnected(CameraDevice c){c.close();} public void onError(CameraDevice c,int e){c.close();}},h);
        }catch(Exception e){tile.setText("Nie można uruchomić aparatu: "+e.getMessage());}
    }
    /**
     * Skips when no reader exists or an upload is in flight; the still capture targets only the
     * reader, so its JPEG arrives through the reader listener.
     */
    void captureFrame(){if(reader==null||busy)return;try{CaptureRequest.Builder b=camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);b.addTarget(reader.getSurface());b.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);session.capture(b.build(),null,h);}catch(Exception ignored){}}
    void send(byte[] jpg){if(busy)return;busy=true;if(endpoint==null||!endpoint.startsWith("https://")){runOnUiThread(()->{tile.setText("Brak konfiguracji AI");sub.setText("Skonfiguruj adres HTTPS usługi rozpoznawania materiałów.");});busy=false;return;}
        // Uses 5 s connect and 8 s read timeouts; non-2xx responses are read but leave the labels
        // unchanged. The title falls back from description to material to a fixed text, and
        // confidence is a fraction, e.g. 0.87 shows 87%; a missing or zero confidence shows no
        // percentage.
        net.execute(()->{try{String b64=Base64.encodeToString(jpg,Base64.NO_WRAP);String body="{\"image\":\"data:image/jpeg;base64,"+b64+"\",\"task\":\"identify_surface_material_realtime\"}";HttpURLConnection c=(HttpURLConnection)new URL(endpoint).openConnection();c.setConnectTimeout(5000);c.setReadTimeout(8000);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream os=c.getOutputStream()){os.write(body.getBytes("UTF-8"));}int code=c.getResponseCode();ByteArrayOutputStream bo=new ByteArrayOutputStream();try(InputStream in=code>=200&&code<300?c.getInputStream():c.getErrorStream()){byte[] bb=new byte[4096];int n;while(in!=null&&(n=in.read(bb))!=-1)bo.write(bb,0,n);}String res=bo.toString("UTF-8");if(code>=200&&code<300){JSONObject o=new JSONObject(res);String result=o.optString("description",o.optString("material","Nie rozpoznano"));double conf=o.optDouble("confidence",0);runOnUiThread(()->{tile.setText(result);sub.setText(conf>0?String.format("Pewność: %.0f%% · analiza na żywo",conf*100):"Analiza na żywo");});}}catch(Exception e){runOnUiThread(()->sub.setText("Błąd analizy AI: "+e.getMessage()));}finally{busy=false;}});
    }
    /**
     * On first start the texture is usually not ready yet, so onSurfaceTextureAvailable opens the
     * camera instead.
     */
    @Override protected void onResume(){super.onResume();paused=false;if(preview!=null&&preview.isAvailable())openCamera();}
    /**
     * The loop is stopped first so no captureFrame runs against a closed session, then session,
     * camera and reader are closed in that order.
     */
    @Override protected void onPause(){h.removeCallbacks(analyze);paused=true;try{if(session!=null)session.close();}catch(Exception ignored){}try{if(camera!=null)camera.close();}catch(Exception ignored){}if(reader!=null)reader.close();super.onPause();}
    /**
     * Returning true from onSurfaceTextureDestroyed lets the TextureView release the
     * SurfaceTexture itself.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){openCamera();} @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){} @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s){return true;} @Override public void onSurfaceTextureUpdated(SurfaceTexture s){}
}
