package com.briridex.mediaanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.briridex.mediaanywhere.activity.MainActivity;
import com.briridex.mediaanywhere.fragment.LocalMediaServiceSettingFragment;
import com.briridex.mediaanywhere.fragment.MediaBrowseFragment;
import com.briridex.mediaanywhere.fragment.MediaDeviceFragment;
import com.briridex.mediaanywhere.fragment.RendererControlFragment;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.MediaUpnpService;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, with Robolectric as the phone: creates the services the app starts and registers
 * their binders, answers permission requests as the user would, plays every data source as a
 * media of MEDIA_DURATION ms (the device), launches MainActivity and each activity the app starts,
 * and runs the main looper. Everything else is the app's own code.
 * <p>
 * Its test is the app's start: mvn test -Dtest=AppHost -Dseconds=20 -Dpng=target/main.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static final int MEDIA_DURATION = 60000;
    private static final long STEP = 50;

    public final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    /** The user's answer to a permission request. */
    public boolean grantPermissions = true;
    public ActivityController<MainActivity> main;
    /** Activities the app started, by class. */
    public final Map<Class<?>, ActivityController<? extends Activity>> started = new HashMap<>();
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private boolean created;
    private final List<String> toasts = new ArrayList<>();

    /** The app's static settings as a new process has them. */
    private static final Map<java.lang.reflect.Field, Object> SETTINGS = new HashMap<>();

    static {
        for (Class<?> type : new Class<?>[]{MediaServer.class, MediaRenderer.class}) {
            for (java.lang.reflect.Field field : type.getFields()) {
                if (!java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    SETTINGS.put(field, ReflectionHelpers.getStaticField(field));
                }
            }
        }
    }

    /** A new process of the app: its statics as they start, then its services ready to be created. */
    public AppHost() {
        for (Map.Entry<java.lang.reflect.Field, Object> setting : SETTINGS.entrySet()) {
            Object value = setting.getValue();
            ReflectionHelpers.setStaticField(setting.getKey(), value instanceof List ? new ArrayList<>((List<?>) value) : value);
        }
        for (Class<?> type : new Class<?>[]{MediaDeviceFragment.class, MediaBrowseFragment.class,
                RendererControlFragment.class, LocalMediaServiceSettingFragment.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(MediaService.class, "MainActivity", null);
        addService(MediaUpnpService.class);
        addService(MediaService.class);
        // The phone's clock follows run(): a frame a view asks for waits for its time to come.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
    }

    private void addService(Class<? extends android.app.Service> type) {
        ServiceController<?> service = Robolectric.buildService(type);
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.get().onBind(null));
    }

    /** Grants the storage permissions, then starts MainActivity as the launcher does. */
    public MainActivity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class);
        main.create().start().postCreate(null).resume();
        android();
        main.visible();
        return main.get();
    }

    /** What the system does between two looper steps: start services and activities, answer requests. */
    private void android() {
        Intent intent;
        // The app's first start creates its services, the UPnP stack first, as MediaService binds it.
        if (shadowOf(app).getNextStartedService() != null && !created) {
            created = true;
            for (ServiceController<?> service : services.values()) {
                service.create();
            }
        }
        while (main != null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                answerPermissionRequest(intent);
            } else {
                started.put(activityClass(intent), Robolectric.buildActivity(activityClass(intent), intent).setup());
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (int i = toasts.size(); i < shown.size(); i++) {
            String text = String.valueOf((Object) ReflectionHelpers.getField(shadowOf(shown.get(i)), "text"));
            toasts.add(text);
            System.out.println("Toast: " + text);
        }
    }

    /** The system's permission screen: the user's answer goes back to the activity as Android sends it. */
    private void answerPermissionRequest(Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grantPermissions) {
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the process: the activities close, then the services are destroyed as nothing binds them. */
    public void close() {
        // The user leaves once the screen has settled: no task of the app's running or posted.
        runUntil(() -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
        for (ActivityController<? extends Activity> activity : started.values()) {
            activity.pause().stop().destroy();
        }
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        if (created) {
            List<ServiceController<?>> stack = new ArrayList<>(services.values());
            java.util.Collections.reverse(stack);
            for (ServiceController<?> service : stack) {
                service.destroy();
            }
            // jUPnP shuts its stack down on a thread of its own: the process ends when its port is free.
            runUntil(() -> {
                try (ServerSocket socket = new ServerSocket(MediaUpnpService.SERVICE_PORT)) {
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            }, 10000);
        }
    }

    /** Runs the phone for the given time: the main looper, its clock and the app's threads. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP) {
            step();
        }
    }

    /** Runs the phone until the condition holds or the time is up; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += STEP) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    private void step() {
        android();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        android();
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> toasts() {
        return toasts;
    }

    public MediaService mediaService() {
        return app.getMediaService();
    }

    /** Draws the window of the activity into a PNG file. */
    public static void savePng(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The app's start: runs it for -Dseconds, prints its device lists and saves -Dpng. */
    @Test
    public void start() throws Exception {
        launch();
        run(Long.parseLong(System.getProperty("seconds", "20")) * 1000);
        System.out.println("Media sources: " + mediaService().getMediaSourceList());
        System.out.println("Renderers: " + mediaService().getMediaRenderList());
        String png = System.getProperty("png");
        if (png != null) {
            savePng(main.get(), png);
            System.out.println("Saved " + png);
        }
        close();
    }
}
