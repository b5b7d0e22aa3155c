package fr.evdaro.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        // Weak, so the binder does not keep the service alive; get() can return null.
        serviceRef = new WeakReference<>(service);
    }
}
