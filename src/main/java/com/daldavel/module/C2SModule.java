/*
 * Shares one static state across all module subclasses: the current activity, the feature module
 * slots, a Gson configured for argument maps, and per-API queues of completion handlers. A caller
 * pushes a handler when it starts a call for an API, and the result side pops it, so results reach
 * handlers in the order the calls were made. Results are delivered on the activity's UI thread.
 * Each constructed module adds itself to a weak list, and the static lifecycle methods forward
 * activity events to every module still alive.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Vector;

abstract public class C2SModule implements C2SModuleActivityInterface
{
    /**
     * Must hold a live activity before any handler is run, because every delivery path posts to
     * the UI thread through it.
     */
    public static WeakReference<Activity> weakActivity = null;

    /**
     * Implemented in native code, so calling it before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void VMInitialize();

    /**
     * These slots are static, so the whole process shares one delegate, one handler list and one
     * instance of each feature module.
     */
    protected static C2SModuleResultDelegate delegate = null;
    protected static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();
    protected static C2SModuleSocial social = null;
    protected static C2SModuleSns sns = null;
    protected static C2SModuleInapp inapp = null;
    protected static C2SModuleHiveIAP hiveiap = null;
    protected static C2SModulePush push = null;
    protected static C2SModulePromotion promotion = null;
    protected static C2SModuleTracker tracking = null;
    protected static C2SModuleEngagement engagement = null;

    public static class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument>
    {
        /**
         * Rebuilds a JSON object into a C2SModuleArgument key by key. Arrays become Object[],
         * nested objects recurse through this same adapter, and other values use Gson's default
         * Object handling, so numbers come back as Double. For example, {"a":1,"b":{"c":[2]}}
         * gives a→1.0 and b→ an argument holding c→[2.0]. Any input that is not an object,
         * including an array at the top level, yields null.
         */
        public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
            if (json.isJsonObject())
            {
                JsonObject jobj = json.getAsJsonObject();
                C2SModuleArgument parsedData = new C2SModuleArgument();
                for (Map.Entry<String, JsonElement> entry: jobj.entrySet())
                {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    if (value.isJsonArray())
                    {                       
                        parsedData.put(key, context.deserialize(value, Object[].class));
                    }
                    else if (value.isJsonObject())
                    {
                        parsedData.put(key, context.deserialize(value, C2SModuleArgument.class));
                    }
                    else
                    {                       
                        parsedData.put(key, context.deserialize(value, Object.class));
                    }
                }               
                return parsedData;
            }
            return null;
        }
    }

    public static class C2SModuleCompletionHandlerList
    {
        /**
         * Holds one FIFO queue per API, keyed by ordinal from 0 up to but not including MAX, so
         * MAX itself has no queue.
         */
        private SparseArray<Vector<C2SModuleCompletionHandler>> container;
        // Last handler pushed per API, used when its queue is already empty
        C2SModuleCompletionHandler[] dummyCompletionHandlers;
        
        public C2SModuleCompletionHandlerList()
        {
            dummyCompletionHandlers = new C2SModuleCompletionHandler[C2SModuleApi.MAX.ordinal()];
            container = new SparseArray<Vector<C2SModuleCompletionHandler>>(C2SModuleApi.MAX.ordinal());
            for (int i=0; i<C2SModuleApi.MAX.ordinal(); i++)
            {
                container.put(i, new Vector<C2SModuleCompletionHandler>());
            }
        }
        
        /**
         * Delivers a result straight to the given handler on the UI thread, without touching any
         * queue or the fallback slot.
         */
        public static void Run(final C2SModuleCompletionHandler completionhandler, final C2SModuleArgument arg, final C2SModuleError error)
        {
            C2SModule.weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    completionhandler.onComplete(arg, error);
                }
            });
        }
        
        public void Pop(final C2SModuleApi api, final C2SModuleArgument arg, final C2SModuleError error)
        {
            try 
            {
                // Removes the oldest handler for this API; an empty queue throws here and sends
                // control to the fallback below. For example, after Push(h1) and Push(h2), three
                // pops run h1, then h2, then h2 again, because the fallback slot is never cleared.
                final C2SModuleCompletionHandler handler = container.get(api.ordinal()).remove(0);
                C2SModule.weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        handler.onComplete(arg, error);
                    }
                });
            }
            catch(IndexOutOfBoundsException e)
            {
                e.printStackTrace();
                // With no pending handler, the last one pushed is reused; if none was ever pushed
                // for this API, the result is dropped.
                final C2SModuleCompletionHandler handler = dummyCompletionHandlers[api.ordinal()];
                if( handler != null )
                {
                    C2SModule.weakActivity.get().runOnUiThread(new Runnable() {
                                                                   @Override
                                                                   public void run()
                                                                   {
                                                                       handler.onComplete(arg, error);
                                                                   }
                                                               });
                }
            }
            catch(Exception e)
            {
                // Any other failure, such as an unset activity, is only logged and the result is
                // lost.
                e.printStackTrace();
            }
        }
        
        /** Takes the oldest pending handler for the API, with the same fallback as the form above. */
        public C2SModuleCompletionHandler Pop(C2SModuleApi api)
        {
            Vector<C2SModuleCompletionHandler> queue = container.get(api.ordinal());
            // Unlike the other form, this returns the handler without running it, and it gives
            // null if nothing was ever pushed.
            return queue.isEmpty() ? dummyCompletionHandlers[api.ordinal()] : queue.remove(0);
        }

        public void Push(C2SModuleApi api, C2SModuleCompletionHandler handler)
        {
            container.get(api.ordinal()).add(handler);
            // Overwritten on every push, so the fallback always tracks the newest handler, even
            // after that handler has been popped.
            dummyCompletionHandlers[api.ordinal()] = handler;
        }
    };  

    /**
     * The registered adapter sends every C2SModuleArgument, including ones nested inside others,
     * through the deserializer above.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();
    /**
     * Entries are never removed; references cleared by garbage collection stay in the list and are
     * skipped by the dispatchers below.
     */
    protected static Vector<WeakReference<C2SModuleActivityInterface>> activityInterface = new Vector<WeakReference<C2SModuleActivityInterface>>();
    protected C2SModule()
    {
        super();
        // Registration happens in the base constructor, so each subclass instance receives the
        // lifecycle forwards without doing anything itself.
        activityInterface.add(new WeakReference<C2SModuleActivityInterface>(this));
    }

    public static String getVID()
    {
        String vid = null;
        try
        {
            vid = C2SModule.social.vid;
            // An empty id is reported as null. A null social module throws inside the try and also
            // ends in null, so callers only need a null check.
            if (TextUtils.isEmpty(vid))
            {
                vid = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return vid;
    }

    /**
     * C2SModuleActivityInterface delegate...
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onActivityResultInternal(requestCode, resultCode, data);
            }
        }
    }

    public static void onDestroy()
    {
        // The social module is dropped before the forward, so getVID returns null from here on
        // until a new one is assigned.
        C2SModule.social = null;
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onDestroyInternal();
            }
        }
    }

    public static void onNewIntent(Intent intent)
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onNewIntentInternal(intent);
            }
        }
    }

    public static void onPause()
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onPauseInternal();
            }
        }
    }

    public static void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults, int requestCode)
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                // The interface takes requestCode first, unlike this method's own parameter order.
                actInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public static void onRestart()
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onRestartInternal();
            }
        }
    }

    public static void onResume()
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onResumeInternal();
            }
        }
    }

    public static void onStart()
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onStartInternal();
            }
        }
    }

    public static void onStop()
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onStopInternal();
            }
        }
    }

    public static void onWindowFocusChanged(boolean hasFocus)
    {
        for (int i=0; i<activityInterface.size(); i++)
        {
            C2SModuleActivityInterface actInterface = activityInterface.get(i).get();
            if (actInterface != null)
            {
                actInterface.onWindowFocusChangedInternal(hasFocus);
            }
        }
    }
}
