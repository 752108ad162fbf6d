/*
 * Tracks service bindings through one process-wide instance. Before binding, bindService refuses a
 * target whose package is flagged as stopped. It then records the callback in the connections map
 * and calls Context.bindService. If that bind fails or throws, the record is removed again.
 * getInstance builds the instance lazily with double-checked locking on lock.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.util.Log;

import app.profile.compat.ServiceConnectionCallback;
import app.util.AppContext;
import app.util.ContextUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class ServiceConnectionTracker {
   public static final Object lock = new Object();
   /**
    * volatile makes a fully built tracker visible to every thread that passes the unlocked null
    * test in getInstance.
    */
   public static volatile ServiceConnectionTracker instance;
   /**
    * Maps each callback to itself and serves as a concurrent set, so putIfAbsent can report a
    * callback that is already tracked.
    */
   public final ConcurrentHashMap<ServiceConnectionCallback, ServiceConnectionCallback> connections;

   public ServiceConnectionTracker() {
      this.connections = new ConcurrentHashMap();
   }

   /**
    * The first null test avoids taking the lock once the instance exists. The second test, inside
    * the lock, stops two racing threads from both constructing one.
    */
   public static ServiceConnectionTracker getInstance() {
      if (instance == null) {
         synchronized (lock) {
            if (instance == null) {
               instance = new ServiceConnectionTracker();
            }
         }
      }

      ServiceConnectionTracker tracker = instance;
      ContextUtils.checkNotNull(tracker);
      return tracker;
   }

   public final boolean bindService(Context context, Intent intent, ServiceConnectionCallback connectionCallback) {
      String callerName = context.getClass().getName();
      ComponentName component = intent.getComponent();
      if (component != null) {
         String packageName = component.getPackageName();
         "com.google.android.gms".equals(packageName);
         // Refuse to bind into a package the system has marked as stopped (ApplicationInfo.FLAG_STOPPED).
         boolean stopped;
         try {
            // The package is looked up through AppContext's context rather than the caller's. An
            // unknown package counts as not stopped, so the bind is still attempted.
            stopped = (AppContext.get(context).context.getPackageManager().getApplicationInfo(packageName, 0).flags & 2097152) != 0;
         } catch (PackageManager.NameNotFoundException e) {
            stopped = false;
         }

         if (stopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
         }
      }

      ConcurrentHashMap connections = this.connections;
      // A warning is logged only when an equal but distinct callback is already stored. Re-binding
      // the very same object passes silently. The bind goes ahead in both cases.
      ServiceConnection existing = (ServiceConnection)connections.putIfAbsent(connectionCallback, connectionCallback);
      if (existing != null && connectionCallback != existing) {
         StringBuilder message = new StringBuilder("Duplicate binding with the same ServiceConnection: ");
         message.append(connectionCallback);
         message.append(", ");
         message.append(callerName);
         message.append(", ");
         message.append(intent.getAction());
         message.append(".");
         Log.w("ConnectionTracker", message.toString());
      }

      boolean bound;
      try {
         // Flag 1 is Context.BIND_AUTO_CREATE.
         bound = context.bindService(intent, connectionCallback, 1);
      } catch (Throwable e) {
         // The two-argument remove drops the entry only while it still maps to this callback, so a
         // throwing bind undoes its record before the error is rethrown.
         connections.remove(connectionCallback, connectionCallback);
         throw e;
      }

      // A false result means no connection was made, so the record is dropped and the map holds
      // only binds that succeeded.
      if (!bound) {
         connections.remove(connectionCallback, connectionCallback);
      }

      return bound;
   }
}
