/*
 * Mirrors the phone's default display into a virtual display backed by an ImageReader and passes
 * each kept frame to NativeBridge, while a self-rescheduling poll drives the host session through
 * NativeBridge requests. onStartCommand checks the start extras, goes foreground and posts open to
 * a single capture HandlerThread. open obtains the projection, sizes the capture, sends host-start
 * and then begins checkSession, which handles session events, forwards viewer input and schedules
 * its next run. Nearly all mutable state is touched only on that capture thread. onDestroy posts
 * teardown to the same thread, so the teardown runs after any work already queued there.
 */
package ru.zalbetix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareScreenService extends Service {
    private static final String CHANNEL="zalbetix-sharing";
    private static final int NOTICE=170;
    /**
     * Used both as the poll delay while control is granted and as the input wait timeout while a
     * viewer is connected.
     */
    private static final int CONTROL_CHECK_INTERVAL_MS=45;
    static final String STOP="ru.zalbetix.mobile.STOP_SCREEN";
    static final String PHONE_PREFERENCES="phone_preferences";
    /**
     * Static volatile so that threads other than the capture thread see the latest status, viewer,
     * incoming text and save-failure flag.
     */
    static volatile String status="Доступ к экрану закрыт";
    static volatile String connectedViewer;
    static volatile String latestIncoming;
    static volatile boolean credentialsSaveFailed;
    /**
     * Single worker that blocks in waitForHostInput, so the capture thread stays free to read
     * frames during the wait.
     */
    private final ExecutorService inputWaiter=Executors.newSingleThreadExecutor(task->new Thread(task,"ZalbeTix input"));
    private HandlerThread captureThread;
    private Handler capture;
    private MediaProjection projection;
    private ImageReader images;
    private VirtualDisplay display;
    /**
     * Set only after host-start succeeds. It gates re-entry into open, resize callbacks, rotation
     * handling, the poll loop and a repeated start command.
     */
    private volatile boolean running;
    private long lastFrame;
    private int density,physicalRotation=-1;
    private volatile PhoneControlService.Grant control;
    /**
     * True while the last connected event said a viewer is attached. It sets the frame throttle to
     * 33 ms rather than 250 ms.
     */
    private boolean viewer;
    /**
     * pendingPassword is kept until the first visible event and is cleared when saved, so the
     * password is stored at most once per session.
     */
    private String viewerNumber,pendingPassword;
    private SharedPreferences phonePreferences;

    /**
     * The capture thread and notification channel are created once per service instance, before
     * any start command is handled.
     */
    @Override public void onCreate(){
        super.onCreate();
        captureThread=new HandlerThread("ZalbeTix capture");
        captureThread.start();
        capture=new Handler(captureThread.getLooper());
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL,"Доступ к экрану",NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent command,int flags,int start){
        // A null intent or the STOP action, such as one sent from the notification button, ends
        // the service without sharing.
        if(command==null||STOP.equals(command.getAction())){
            stopSelf();
            return START_NOT_STICKY;
        }
        String number=command.getStringExtra("number"),password=command.getStringExtra("password");
        // Without a result extra, code is 0 and getMediaProjection receives that value.
        int code=command.getIntExtra("result",0);
        Intent data=command.getParcelableExtra("capture");
        if(number==null||password==null||data==null){
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start while already sharing leaves the running session's status and notification.
        if(running)return START_NOT_STICKY;
        connectedViewer=null;
        status="Открываем доступ · "+number;
        // Control is offered only if the caller asked for it and PhoneControlService reports it is
        // available right now.
        boolean allowControl=command.getBooleanExtra("control",false)&&PhoneControlService.available();
        String requestedPreferences=command.getStringExtra(PHONE_PREFERENCES);
        // With no preferences name, preferences is null and the phone number is never stored after
        // authorization.
        SharedPreferences preferences=requestedPreferences==null?null:getSharedPreferences(requestedPreferences,MODE_PRIVATE);
        // Going foreground here, before open runs, satisfies Android's rule that a projection
        // service must already be in the foreground when it obtains the projection.
        startForeground(NOTICE,notification(number,allowControl));
        capture.post(()->open(number,password,code,data,allowControl,preferences));
        return START_NOT_STICKY;
    }

    /**
     * Request codes 0 and 1 keep the open and stop PendingIntents distinct. The text shows the
     * connection number when connectedViewer is null, a no-number message when it is empty, and
     * otherwise the viewer's number.
     */
    private Notification notification(String number,boolean allowControl){
        PendingIntent open=PendingIntent.getActivity(
                this,0,new Intent(this,ZalbeTixActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent stop=PendingIntent.getService(
                this,1,new Intent(this,ShareScreenService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE
        );
        String viewer=connectedViewer;
        String text=viewer==null?"Номер подключения "+number:
                viewer.isEmpty()?"Подключилось устройство без номера":
                        "Подключилось устройство "+viewer;
        return new Notification.Builder(this,CHANNEL)
                .setSmallIcon(R.drawable.zalbetix)
                .setContentTitle("ZalbeTix · "+
                        (allowControl?"управление разрешено":"показ экрана"))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(0,"Закрыть доступ",stop)
                .build();
    }

    private void open(String number,String password,int code,Intent data,boolean allowControl,SharedPreferences appPreferences){
        // A repeated start command while already sharing is ignored instead of opening a second
        // projection.
        if(running)return;
        try{
            MediaProjectionManager manager=getSystemService(MediaProjectionManager.class);
            projection=manager.getMediaProjection(code,data);
            if(projection==null)throw new IllegalStateException(
                    "Android не предоставил доступ к экрану");
            // Callbacks run on the capture handler. Android ending the projection stops the
            // service, and content resizes are applied only once sharing is running.
            projection.registerCallback(new MediaProjection.Callback(){
                @Override public void onStop(){
                    stopSelf();
                }

                @Override public void onCapturedContentResize(int width,int height){
                    if(running)resizeCapture(width,height);
                }
            },capture);
            DisplayManager displayManager=getSystemService(DisplayManager.class);
            Display active=displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if(active==null)throw new IllegalStateException("Основной экран телефона недоступен");
            DisplayMetrics metrics=new DisplayMetrics();
            active.getRealMetrics(metrics);
            physicalRotation=active.getRotation();
            density=metrics.densityDpi;
            configureDisplay(metrics.widthPixels,metrics.heightPixels);
            // The grant is taken before host-start because allow_control reports whether a grant
            // was actually obtained, not just whether one was requested.
            control=allowControl?PhoneControlService.grant():null;
            NativeBridge.selectPhysicalNetwork(this);
            JSONObject started=new JSONObject(NativeBridge.request(
                    "host-start",
                    new JSONObject()
                            .put("number",number)
                            .put("password",password)
                            .put("allow_control",control!=null)
                            .toString()
            ));
            // A response carrying an error field aborts the start and is reported through the
            // catch block.
            if(started.has("error"))throw new IllegalStateException(started.getString("error"));
            phonePreferences=appPreferences;
            pendingPassword=password;
            credentialsSaveFailed=false;
            running=true;
            // The rotation listener is registered only after running is true, so it never resizes
            // a capture that is still being set up.
            displayManager.registerDisplayListener(rotationListener,capture);
            checkSession(number);
        }catch(Exception error){
            status="Доступ не открыт · "+error.getMessage();
            stopSelf();
        }
    }

    /**
     * Any failure while resizing ends the whole sharing session rather than leaving a broken
     * surface.
     */
    private void resizeCapture(int width,int height){
        try{
            configureDisplay(width,height);
        }catch(RuntimeException error){
            status="Не удалось изменить размер экрана · "+error.getMessage();
            stopSelf();
        }
    }

    /**
     * Scales so the longer side is at most 1600 px and never enlarges. For example, 1080x2400
     * gives scale 0.6667 and a capture of 720x1600, while 720x1280 keeps scale 1. If the size is
     * unchanged, the method returns before creating a new reader.
     */
    private void configureDisplay(int width,int height){
        if(width<=0||height<=0)return;
        double scale=Math.min(1,1600.0/Math.max(width,height));
        int capturedWidth=Math.max(1,(int)Math.round(width*scale));
        int capturedHeight=Math.max(1,(int)Math.round(height*scale));
        if(images!=null&&images.getWidth()==capturedWidth&&images.getHeight()==capturedHeight)return;
        ImageReader replacement=ImageReader.newInstance(capturedWidth,capturedHeight,
                PixelFormat.RGBA_8888,2);
        replacement.setOnImageAvailableListener(this::readImage,capture);
        // If attaching the new surface fails, only the new reader is closed and the old reader
        // stays in use before the error is rethrown.
        try{
            if(display==null){
                display=projection.createVirtualDisplay(
                        "ZalbeTix",capturedWidth,capturedHeight,density,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        replacement.getSurface(),null,capture
                );
            }else{
                display.resize(capturedWidth,capturedHeight,density);
                display.setSurface(replacement.getSurface());
            }
        }catch(RuntimeException error){
            replacement.close();
            throw error;
        }
        // The old reader is closed only after the new surface is attached. The native frame and
        // control state are cleared because the coordinates changed.
        if(images!=null){
            images.close();
            NativeBridge.clearCaptureFrame();
            if(control!=null)control.reset();
        }
        images=replacement;
        // Resetting lastFrame lets the first frame at the new size pass the throttle immediately.
        lastFrame=0;
    }

    private final DisplayManager.DisplayListener rotationListener=
            new DisplayManager.DisplayListener(){
        @Override public void onDisplayChanged(int id){
            if(id!=Display.DEFAULT_DISPLAY||!running)return;
            DisplayManager manager=getSystemService(DisplayManager.class);
            Display current=manager.getDisplay(id);
            // Only a change in the rotation value triggers a resize. Other updates to the default
            // display are ignored.
            if(current==null||current.getRotation()==physicalRotation)return;
            physicalRotation=current.getRotation();
            DisplayMetrics metrics=new DisplayMetrics();
            current.getRealMetrics(metrics);
            density=metrics.densityDpi;
            resizeCapture(metrics.widthPixels,metrics.heightPixels);
        }

        @Override public void onDisplayAdded(int id){
        }

        @Override public void onDisplayRemoved(int id){
        }
    };

    private void readImage(ImageReader reader){
        // Events from a reader that has been replaced are dropped.
        if(reader!=images)return;
        // acquireLatestImage discards older queued frames. Try-with-resources closes every
        // acquired image, including throttled ones, which keeps the two-buffer reader from filling
        // up.
        try(Image image=reader.acquireLatestImage()){
            long now=SystemClock.elapsedRealtime();
            if(image==null||now-lastFrame<(viewer?33:250))return;
            lastFrame=now;
            Image.Plane plane=image.getPlanes()[0];
            // Only 4-byte pixels, as with RGBA_8888, are forwarded. The row stride is passed
            // because rows may be padded beyond width*4.
            if(plane.getPixelStride()!=4)return;
            NativeBridge.captureFrame(
                    plane.getBuffer().slice(),image.getWidth(),image.getHeight(),plane.getRowStride()
            );
        }
    }

    /**
     * Handles the events of each host-poll in order. A failed event stops the service at once, and
     * an exception from any step also stops it with the exception's message, or the exception itself
     * when it has none, as status.
     */
    private void checkSession(String number){
        if(!running)return;
        try{
            JSONObject session=new JSONObject(NativeBridge.request("host-poll","null"));
            if(session.optBoolean("closed")){
                stopSelf();
                return;
            }
            JSONArray events=session.optJSONArray("events");
            if(events!=null)for(int index=0;index<events.length();index++){
                JSONObject event=events.getJSONObject(index);
                if(event.has("failed")){
                    status=event.getString("failed");
                    stopSelf();
                    return;
                }
                if(event.optBoolean("visible")){
                    if(pendingPassword!=null)rememberAuthorizedAccess(number);
                    status="Доступ открыт · "+number;
                }
                if(event.has("received"))latestIncoming=event.getString("received");
                if(event.has("peer_number")){
                    String value=event.optString("peer_number","");
                    // A peer number is accepted only as four digits other than 0000. For example,
                    // "0421" is kept, while "0000" or "42" gives null.
                    viewerNumber=value.matches("[0-9]{4}")&&!value.equals("0000")?value:null;
                }
                if(event.has("connected")){
                    viewer=event.optBoolean("connected");
                    // On disconnect, the control grant's input state is reset so no input carries
                    // over to the next viewer.
                    if(!viewer&&control!=null)control.reset();
                    status=viewer?"Экран просматривается"+(viewerNumber==null?"":
                            " · устройство "+viewerNumber):"Доступ открыт · "+number;
                }
            }
            // The result is null with no viewer and an empty string when a viewer has no valid
            // number. The notification is rebuilt only when this value changes.
            String signalledViewer=viewer?viewerNumber==null?"":viewerNumber:null;
            if(!Objects.equals(connectedViewer,signalledViewer)){
                connectedViewer=signalledViewer;
                getSystemService(NotificationManager.class)
                        .notify(NOTICE,notification(number,control!=null));
            }
            // If control is no longer available, the grant is dropped, the native side is told to
            // disable control, and the notification is rebuilt without it.
            if(control!=null&&!control.available()){
                control.revoke();
                control=null;
                NativeBridge.request("host-disable-control","null");
                getSystemService(NotificationManager.class)
                        .notify(NOTICE,notification(number,false));
            }else if(viewer&&control!=null)control.receive(session.optJSONArray("inputs"));
            // Each pass schedules exactly one next pass, so only one poll loop exists, and it ends
            // once running is false. With a connected viewer and control, it waits for input up to
            // 45 ms; otherwise it waits 250 ms, or 45 ms if control is still granted.
            if(viewer&&control!=null)inputWaiter.execute(()->{
                // Wait for viewer input off the capture thread, then poll again on it.
                NativeBridge.waitForHostInput(CONTROL_CHECK_INTERVAL_MS);
                capture.post(()->checkSession(number));
            });
            else capture.postDelayed(()->checkSession(number),control==null?250:CONTROL_CHECK_INTERVAL_MS);
        }catch(Exception error){
            status=Objects.toString(error.getMessage(),error.toString());
            stopSelf();
        }
    }

    /**
     * Both fields are cleared before the thread starts, so later visible events do not save again.
     * The number is stored only if a destination was supplied and isLocalPhoneNumber accepts it.
     * Any failure sets credentialsSaveFailed.
     */
    private void rememberAuthorizedAccess(String number){
        String password=pendingPassword;
        SharedPreferences destination=phonePreferences;
        pendingPassword=null;
        phonePreferences=null;
        new Thread(()->{
            try{
                new SavedComputers(this).rememberOwnPassword(password);
                if(destination!=null&&ZalbeTixActivity.isLocalPhoneNumber(number)){
                    destination.edit().putString("phone_number",number).apply();
                }
            }catch(Exception error){
                credentialsSaveFailed=true;
            }
        },"ZalbeTix local credentials").start();
    }

    @Override public void onDestroy(){
        connectedViewer=null;
        // The grant is revoked at once on the calling thread, so input stops without waiting
        // behind queued capture work.
        PhoneControlService.Grant current=control;
        if(current!=null)current.revoke();
        // Posted to the capture thread so that queued open or checkSession calls run first and
        // then see running as false.
        capture.post(()->{
            boolean wasRunning=running;
            running=false;
            getSystemService(DisplayManager.class).unregisterDisplayListener(rotationListener);
            inputWaiter.shutdown();
            pendingPassword=null;
            connectedViewer=null;
            if(display!=null)display.release();
            if(images!=null)images.close();
            if(projection!=null)projection.stop();
            if(control!=null){
                control.revoke();
                control=null;
            }
            NativeBridge.request("host-stop","null");
            // The closed status replaces only open or viewing text, so an error message from a
            // failed session stays visible.
            if(wasRunning&&(status.startsWith("Доступ открыт")||status.startsWith("Экран"))){
                status="Доступ к экрану закрыт";
            }
            // quitSafely lets messages already due finish before the capture thread ends.
            captureThread.quitSafely();
        });
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * The service supports only start commands and cannot be bound.
     */
    @Override public IBinder onBind(Intent command){
        return null;
    }
}
