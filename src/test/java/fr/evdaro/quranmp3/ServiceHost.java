/*
 * Plays Android's part for services under Robolectric. It keeps one created instance per Service
 * class, hands each intent queued by startService to that instance's onStartCommand with a rising
 * start id, and registers the instance's binder so bindService reaches it. runUntil is the loop
 * that drives everything: it drains started intents, idles the main looper, tests the condition
 * and sleeps 10 ms. listen records local broadcasts. restart drops the instances, the
 * LocalBroadcastManager singleton and AudioCacheService's static caches, then re-registers the
 * listeners so the recorded lists keep filling.
 */
package fr.evdaro.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part (Android's, which Robolectric does not play): hands each started intent to the
 * real service, one instance a class, and answers bindService with the real service's binder.
 */
public final class ServiceHost
{
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    /**
     * One instance per class; restart clears it, and the next use builds a new one.
     */
    private final Map<Class<?>,Service> services = new HashMap<>();
    /**
     * Kept so restart can register the same receivers on the fresh LocalBroadcastManager.
     */
    private final Map<BroadcastReceiver,IntentFilter> listeners = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so the first id is 1. restart does not reset it.
     */
    private int startId;

    public ServiceHost()
    {
        // Clears static state left in this JVM by an earlier test before any listener exists.
        restart();
    }

    /**
     * Builds the service on first use with create(), so onCreate runs once. It calls onBind only
     * then, and registers that binder for intents equal to new Intent(app, type).
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            Intent intent = new Intent(app, type);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return (T) service;
    }

    /** Answers every bindService that no started service answers with this service's binder. */
    public void answerBindWith(Class<? extends Service> type)
    {
        Service service = service(type);
        // Registers the binder for the component rather than for one intent, so it answers binds
        // that the per-intent registration in service() does not match.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
    }

    /** Starts the app's MAIN/LAUNCHER screen as Android's launcher would. */
    public ActivityController<? extends Activity> launch() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first MAIN/LAUNCHER activity in the app's own package; get(0) throws if the
        // manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();
        // The condition is never true, so this runs for 3 seconds delivering started services and
        // idling the looper; the false it returns is ignored.
        runUntil(3000, () -> false);
        return controller;
    }

    /**
     * The device's decoder: tells the metadata reader the tags of a bundled file, known by its
     * first bytes wherever its descriptor starts.
     */
    public static void tellAssetTags(String asset, String artist, String album, String year) throws IOException
    {
        // Every descriptor-based data source is keyed by a hash of 4096 bytes read from its
        // offset, so an asset opened inside the packaged file and the same file on disk at offset
        // 0 get the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> firstBytes(fd, offset));
        String key;
        // The path is relative to the working directory, which must be the project root.
        try (FileInputStream in = new FileInputStream("src/main/assets/" + asset))
        {
            key = firstBytes(in.getFD(), 0);
        }
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static String firstBytes(FileDescriptor fd, long offset)
    {
        // A file shorter than 4096 bytes leaves the rest zero, and the zeros are hashed too.
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        try
        {
            new FileInputStream(fd).getChannel().read(buffer, offset);
        }
        catch (IOException e)
        {
            // An unreadable descriptor fails the test instead of producing a key.
            throw new AssertionError(e);
        }
        // Two files whose first 4096 bytes are equal share one key and so share the tags.
        return "asset:" + Arrays.hashCode(buffer.array());
    }

    /**
     * Starts a new process: forgets the service instances (the next intent makes new ones), the
     * local broadcast registrations but the test's own, and the static cache maps.
     */
    public void restart()
    {
        services.clear();
        try
        {
            // Nulls the private static singleton, so the next getInstance builds a new manager
            // with none of the receivers the old services registered.
            java.lang.reflect.Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
            // AudioCacheService's static caches field is reset the same way, so a restarted
            // process does not see the old value.
            field = AudioCacheService.class.getDeclaredField("caches");
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
        // Only the test's own receivers come back; any a service had registered stay dropped.
        for (Map.Entry<BroadcastReceiver,IntentFilter> entry : listeners.entrySet())
            LocalBroadcastManager.getInstance(app).registerReceiver(entry.getKey(), entry.getValue());
    }

    /** Records the local broadcasts of these actions. */
    public List<Intent> listen(String... actions)
    {
        // A copy-on-write list, so a broadcast added while a test iterates or removes never throws
        // ConcurrentModificationException.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // With the default category in the filter, broadcasts whose intents carry that category
        // still match; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        };
        listeners.put(receiver, filter);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return received;
    }

    /** Starts the services asked for and runs the main looper until done() or the timeout. */
    public boolean runUntil(long timeoutMs, BooleanSupplier done) throws Exception
    {
        // The timeout counts wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            // Drains the whole queue on each pass, including intents that services queued during
            // the previous idle.
            for (Intent intent; (intent = shadow.getNextStartedService()) != null; )
            {
                // The intent must name its component; an implicit intent has none, and
                // getComponent() is null.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            // idle runs only tasks due at the looper's current time; reaching later tasks, such as
            // a track's end, needs idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested before the timeout, so even a zero timeout does one full
            // pass.
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            // The pause gives background threads time to finish their work and post results to the
            // main looper.
            Thread.sleep(10);
        }
    }
}
