/*
 * Runs plugin Service objects inside the host process: it loads their classes and drives their
 * lifecycle callbacks itself. startService and bindService both go through createService, which
 * reuses the record for a component or loads, attaches and creates a new instance. stopService and
 * unbindService clear the started or bound flag and then call destroyService, which calls
 * onDestroy only when neither flag remains. Three maps hold the shared state: records by
 * component, a start-id counter per record, and for each client connection binder the components
 * it is bound to. Binding always creates the service first, because a connection can only be added
 * to an existing record.
 */
package com.iqiyi.iflex;

import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.iqiyi.iflex.helper.PluginUtil;
import com.iqiyi.iflex.helper.ReflectionHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceManager {

    private static final String TAG = "iFlex.ServiceManager";
    public static final String IFLEX_BUNDLE_KEY_SERVICE_CONNECTION = "IFLEX_BUNDLE_KEY_SERVICE_CONNECTION";

    /**
     * Live records keyed by component. An entry exists from attachService until destroyService
     * removes it. Its presence is what makes createService reuse an instance instead of loading a
     * new one.
     */
    private ArrayMap<ComponentName, ServiceRecord> serviceRecords = new ArrayMap<>();
    /**
     * Per-record counter that supplies the startId for onStartCommand. It is created at 0 with the
     * record and dropped with it, so ids start again from 0 when a destroyed service is started
     * again.
     */
    private ArrayMap<ServiceRecord, AtomicInteger> serviceCounters = new ArrayMap<>();
    /**
     * For each client connection binder, the components it is bound to, each mapped to that
     * service's shared IntentBindRecord. unbindService drops a client's whole entry at once.
     */
    private final ArrayMap<IBinder, ArrayMap<ComponentName, IntentBindRecord>>
            serviceConnections = new ArrayMap<>();

    /**
     * One running plugin service. The started flag is set by startService and the bound flag by
     * connectService; destroyService refuses to tear the service down while either is true. Each
     * service holds at most one IntentBindRecord, which all of its clients share.
     */
    final class ServiceRecord {
        final ComponentName componentName;
        final Service service;
        IntentBindRecord bindRecord;

        private boolean started;
        private boolean bound;

        public ServiceRecord(ComponentName component, Service service) {
            this.componentName = component;
            this.service = service;
        }

        public boolean getStarted() {
            return started;
        }

        public void setStarted(boolean started) {
            this.started = started;
        }

        public boolean getBound() {
            return bound;
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ServiceRecord { ");
            sb.append(service == null ? "null" : service.getPackageName() + "/" + service.getClass().getSimpleName());
            sb.append(" } ");
            sb.append(super.toString());
            return sb.toString();
        }

        /**
         * The bind record is created lazily from the first binding intent and reused by later
         * binds, so its filter and cached binder come from that first intent.
         */
        void addClient(ComponentName componentName, Intent intent, IBinder clientBinder) {
            if (bindRecord == null) {
                bindRecord = new IntentBindRecord(componentName, new Intent.FilterComparison(intent));
            }
            bindRecord.addClient(clientBinder);
        }
    }

    /**
     * Binding state of one service: the client binders, the binder from onBind (cached once), and
     * bound/rebindRequired. Together, bound and rebindRequired decide whether the next bind calls
     * onBind, onRebind or neither.
     */
    final class IntentBindRecord {
        final ComponentName componentName;
        final Intent.FilterComparison filter;
        ArrayList<IBinder> clients;
        boolean bound;
        boolean hasBinder;
        boolean hasClients;
        boolean rebindRequired;
        IBinder binder;
        String description;

        IntentBindRecord(ComponentName component, Intent.FilterComparison intent) {
            this.componentName = component;
            this.filter = intent;
        }

        int getFlags() {
            return Context.BIND_AUTO_CREATE;
        }

        @Override
        public String toString() {
            // The text is built once and cached, so later calls return the same string.
            if (description != null) {
                return description;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("IntentBindRecord{");
            sb.append(Integer.toHexString(System.identityHashCode(this)));
            sb.append(' ');
            // getFlags always returns BIND_AUTO_CREATE, so the CR marker always appears.
            if ((getFlags() & Context.BIND_AUTO_CREATE) != 0) {
                sb.append("CR ");
            }
            sb.append(componentName.toString());
            sb.append(':');
            if (filter != null) {
                sb.append(filter.getIntent().toString());
            }
            sb.append('}');
            description = sb.toString();
            return description;
        }

        /**
         * A null binder is ignored. A binder that is already listed throws, because
         * addServiceConnection rejects a repeated client and component pair before it gets here.
         */
        void addClient(IBinder clientBinder) {
            if (clientBinder == null) {
                return;
            }
            if (clients == null) {
                clients = new ArrayList<>();
            }
            if (clients.contains(clientBinder)) {
                throw new IllegalStateException("mServiceConnections does not sync with mServices!");
            }
            clients.add(clientBinder);
            if (clients != null && (clients.size() > 0)) {
                hasClients = true;
            }
        }

        /**
         * Only the first non-null binder is kept. If onBind returned null, hasBinder stays false,
         * so the next new connection calls onBind again.
         */
        boolean setBinder(IBinder binder) {
            if (hasBinder || binder == null) {
                return false;
            }
            hasBinder = true;
            this.binder = binder;
            return true;
        }

        /**
         * Returns true only when this removal empties the list, which tells the caller to unbind.
         * Example: with two clients, the first removal returns false; the second returns true and
         * resets clients to null.
         */
        boolean removeClient(IBinder clientBinder) {
            if (clientBinder == null) {
                return false;
            }
            if (clients == null) {
                Log.e(TAG, "removeClient: clients is null!");
                return false;
            }
            if (clients.contains(clientBinder)) {
                clients.remove(clientBinder);
            }
            if (clients.size() <= 0) {
                clients = null;
                hasClients = false;
                return true;
            }
            return false;
        }
    }

    /**
     * unbindService uses this to ignore connection binders that have no recorded binding.
     */
    public boolean hasServiceConnection(IBinder connection) {
        if (connection == null) {
            return false;
        }
        return serviceConnections.containsKey(connection);
    }

    /**
     * Repeated starts reuse one instance. Each call passes flags 0 and the next counter value as
     * startId, for example 0 on the first start and 1 on the second.
     */
    void startService(ComponentName component, Intent intent, PluginApk pluginApk) {
        ServiceRecord r = createService(pluginApk, component);
        if (r == null) {
            return;
        }

        if (!r.getStarted()) {
            r.setStarted(true);
        }
        int id = serviceCounters.get(r).getAndIncrement();
        r.service.onStartCommand(intent, 0, id);
    }

    /**
     * If clients are still bound, destroyService returns early and the service lives on until the
     * last unbind.
     */
    void stopService(ComponentName component) {
        ServiceRecord r = serviceRecords.get(component);
        if (r == null) {
            Log.e(TAG, "handleStopService: error: " + component + " not found.");
            return;
        }
        if (r.getStarted()) {
            r.setStarted(false);
        }
        destroyService(r);
    }

    /**
     * The client's connection binder is read from the extras of the service intent. The separate
     * intent is the one onBind and the bind record receive.
     */
    void bindService(ComponentName component, Intent service, Intent intent, PluginApk pluginApk) {
        ServiceRecord r = createService(pluginApk, component);
        if (r == null) {
            return;
        }
        connectService(r, intent, service.getExtras(), component);
    }

    /**
     * The client is identified by the binder stored under IFLEX_BUNDLE_KEY_SERVICE_CONNECTION. All
     * of its bindings, across every component, are dropped together.
     */
    void unbindService(Intent intent) {
        IBinder connection = PluginUtil.getBinder(intent.getExtras(),
                IFLEX_BUNDLE_KEY_SERVICE_CONNECTION);
        if (hasServiceConnection(connection)) {
            removeServiceConnection(connection);
        }
    }

    /**
     * Both maps are updated under the serviceRecords lock, so a record and its counter are added
     * together.
     */
    private void putRecord(ComponentName component, ServiceRecord r) {
        synchronized (serviceRecords) {
            serviceRecords.put(component, r);
            serviceCounters.put(r, new AtomicInteger(0));
        }
    }

    /**
     * The counter is removed together with its record, so a later putRecord for this component
     * starts a fresh counter.
     */
    private ServiceRecord removeRecord(ComponentName component) {
        synchronized (serviceRecords) {
            ServiceRecord r = serviceRecords.remove(component);
            serviceCounters.remove(r);
            return r;
        }
    }

    boolean hasRecord(ComponentName component) {
        return serviceRecords.containsKey(component);
    }

    /**
     * Returns true when the caller must call onBind, that is, when the connection is new and no
     * binder is cached yet. Returns false for null arguments, for a repeated client and component
     * pair, or when a cached binder can be reused. Example: the first client returns true and
     * onBind runs; a second client of the same component returns false and gets the cached binder.
     */
    private boolean addServiceConnection(IBinder clientBinder, Intent intent, ComponentName componentName) {
        Log.d(TAG, "addServiceConnection");
        if (clientBinder == null || intent == null || componentName == null) {
            Log.e(TAG, "addServiceConnection: error: Params cannot be null!");
            return false;
        }
        ArrayMap<ComponentName, IntentBindRecord> clientMap = serviceConnections.get(clientBinder);
        if (clientMap == null) {
            clientMap = new ArrayMap<>();
            serviceConnections.put(clientBinder, clientMap);
        }

        IntentBindRecord b = clientMap.get(componentName);
        if (b != null) {
            Log.d(TAG, "addServiceConnection: bind connection already exists: component: " + componentName + ", clientBinder: " + clientBinder);
            return false;
        }

        // Throws instead of creating the service, since bindService has already run createService
        // for this component.
        ServiceRecord r = serviceRecords.get(componentName);
        if (r == null) {
            throw new IllegalStateException("addServiceConnection failed! Service must be created before.");
        }
        r.addClient(componentName, intent, clientBinder);
        // The client map stores the service's single shared bind record, so every client of a
        // component sees the same binder.
        clientMap.put(componentName, r.bindRecord);

        Log.d(TAG, "addServiceConnection: bind connection added success: component: " + componentName + ", clientBinder: " + clientBinder);
        dumpConnections();
        return !r.bindRecord.hasBinder;
    }

    /**
     * Removes the client's whole map first, then takes the client out of each bound service's
     * record. Only the last client leaving a service triggers unbindRecord. Returns true even when
     * the binder was unknown.
     */
    private boolean removeServiceConnection(IBinder clientBinder) {
        Log.d(TAG, "removeServiceConnection");
        if (clientBinder == null) {
            Log.e(TAG, "removeServiceConnection: error: Params cannot be null!");
            return false;
        }
        ArrayMap<ComponentName, IntentBindRecord> clientMap = serviceConnections.remove(clientBinder);
        if (clientMap == null) {
            Log.e(TAG, "removeServiceConnection: error: " + clientBinder + " not exits in mServiceConnections");
        } else {
            for (IntentBindRecord intentBindRecord : clientMap.values()) {
                ServiceRecord r = serviceRecords.get(intentBindRecord.componentName);
                if (r.bindRecord.removeClient(clientBinder)) {
                    unbindRecord(r);
                }
            }
        }
        dumpConnections();
        return true;
    }

    /**
     * onBind or onRebind was called only if bound is set, so onUnbind runs just once per bind
     * cycle; its result is kept as rebindRequired.
     */
    private void unbindRecord(ServiceRecord r) {
        // After the onUnbind step, the service's bound flag is cleared and destruction is tried;
        // it succeeds only if the service is not also started.
        Intent intent = r.bindRecord.filter.getIntent();
        if (r.bindRecord.bound) {
            r.bindRecord.bound = false;
            r.bindRecord.rebindRequired = r.service.onUnbind(intent);
        }
        if (r.getBound()) {
            r.setBound(false);
        }
        destroyService(r);
    }

    /**
     * Stop and unbind both end here, so a service that is both started and bound needs stopService
     * and its last unbind before onDestroy runs. The record is removed before onDestroy. If
     * onDestroy throws, the error is only logged, and a later start builds a new instance.
     */
    private void destroyService(ServiceRecord r) {
        if (r == null) {
            Log.e(TAG, "handleDestroy: error: " + r + " not found.");
        }
        if (r.getStarted() || r.getBound()) {
            return;
        }

        removeRecord(r.componentName);
        try {
            r.service.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "Unable to stop service " + r.componentName + ": " + e.toString());
        }
    }

    /**
     * After recording the connection there are three cases. A new connection with no cached binder
     * calls onBind and caches the result. A connection after onUnbind returned true calls
     * onRebind. Any other connection calls neither. In each case the client then gets the fresh or
     * cached binder through connected.
     */
    private void connectService(ServiceRecord r, Intent intent,
                        Bundle extras, ComponentName component) {
        try {
            IBinder clientBinder = PluginUtil.getBinder(extras, IFLEX_BUNDLE_KEY_SERVICE_CONNECTION);
            boolean bindRequired = addServiceConnection(clientBinder, intent, component);
            IBinder binder = null;
            if (bindRequired) {
                if (!r.bindRecord.bound) {
                    r.bindRecord.bound = true;
                }
                binder = r.service.onBind(intent);
                IntentBindRecord intentRecord = serviceRecords.get(component).bindRecord;
                if (intentRecord == null) {
                    throw new IllegalStateException("IntentBindRecord cannot be null after addServiceConnection.");
                }
                intentRecord.setBinder(binder);
            } else if (!r.bindRecord.bound && r.bindRecord.rebindRequired) {
                // a new bind cycle on the cached binder, after onUnbind asked for onRebind
                r.bindRecord.bound = true;
                r.service.onRebind(intent);
            }
            // Marked bound on the onRebind and cached-binder paths as well, so destroyService
            // keeps the service alive while clients remain.
            if (!r.getBound()) {
                r.setBound(true);
            }
            // When onBind was not called this time, the cached binder from the first onBind is
            // delivered.
            if (binder == null) {
                binder = r.bindRecord.binder;
            }

            IServiceConnection iConn = IServiceConnection.Stub.asInterface(clientBinder);
            // From API 26 onward, connected takes a third boolean argument, passed here as false.
            // Older releases have the two-argument form, which is reached through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                iConn.connected(component, binder, false);
            } else {
                ReflectionHelper.invokeDeclaredMethod(iConn.getClass(), "connected",
                        iConn, new Class[]{ComponentName.class, IBinder.class}, new Object[]{component, binder});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null arguments, or when loading, instantiating or attaching throws; callers
     * treat null as a silent no-op. newInstance needs an accessible no-argument constructor on the
     * service class.
     */
    private ServiceRecord createService(PluginApk pluginApk, ComponentName component) {
        if (pluginApk == null) {
            Log.e(TAG, "create: error: pluginApk is null");
            return null;
        }
        if (component == null) {
            Log.e(TAG, "create: error: component is null");
            return null;
        }
        ServiceRecord r = null;
        if (hasRecord(component)) {
            r = serviceRecords.get(component);
        } else {
            try {
                // The class comes from the plugin's own class loader, so the component name must
                // name a class inside that plugin.
                Class<?> serviceClass = pluginApk.getClassLoader().loadClass(component.getClassName());
                Service service = (Service)serviceClass.newInstance();
                r = attachService(service, pluginApk, component);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Calls Service.attach through reflection with the host context, the activity thread, the
     * class name, the application-thread binder as token, the plugin's Application and the
     * activity manager. This wires the plugin service to the host process before onCreate runs.
     */
    private ServiceRecord attachService(Service service,
                                 PluginApk pluginApk, ComponentName component) {
        ActivityThread activityThread = PluginUtil.getActivityThread();
        IApplicationThread applicationThread = activityThread.getApplicationThread();

        Application application = pluginApk.getApplication();
        IBinder token = applicationThread.asBinder();
        IActivityManager iam = iFlex.getActivityManager();

        ReflectionHelper.invokePublicMethod(service.getClass(), "attach",
                service, new Class<?>[]{Context.class, ActivityThread.class,
                        String.class, IBinder.class, Application.class, Object.class},
                iFlex.getContext(), activityThread, component.getClassName(),
                token, application, iam);
        // The record is stored only after onCreate returns. If onCreate throws, nothing is stored
        // and createService returns null.
        service.onCreate();
        ServiceRecord r = new ServiceRecord(component, service);
        putRecord(component, r);
        return r;
    }

    /**
     * Logs both views of the same bindings: client binders per service, and components per client.
     * A mismatch between serviceRecords and serviceConnections shows up in debug output after each
     * add and remove.
     */
    private void dumpConnections() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("==== ServiceConnection in ServiceRecord ====");
        if (serviceRecords != null) {
            for (ComponentName componentName : serviceRecords.keySet()) {
                sb.append("\n");
                sb.append("-> [");
                sb.append(componentName.toString());
                sb.append("]:\n");
                ServiceRecord record = serviceRecords.get(componentName);
                if (record.bindRecord != null && record.bindRecord.clients != null && record.bindRecord.clients.size() > 0) {
                    sb.append(record.bindRecord.clients.toString());
                }
            }
        }

        sb.append("\n");
        sb.append("\n");
        sb.append("==== ServiceConnection in mServiceConnections ====");
        if (serviceConnections != null) {
            for (IBinder binder : serviceConnections.keySet()) {
                sb.append("\n");
                sb.append("-> [");
                sb.append(binder.toString());
                sb.append("]:\n");
                ArrayMap<ComponentName, IntentBindRecord> clientMap = serviceConnections.get(binder);
                if (clientMap != null && clientMap.size() > 0) {
                    ArrayList<ComponentName> list = new ArrayList<>();
                    list.addAll(clientMap.keySet());
                    sb.append(list.toString());
                }
            }
        }

        sb.append("\n");
        sb.append("\n");

        Log.d(TAG, sb.toString());
    }
}
