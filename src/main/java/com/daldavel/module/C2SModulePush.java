/*
 * Bridges a push library (Push) to the C2SModule call layer. The constructor configures the Push
 * instance from arguments, initialize registers a callback and starts it, and the activity
 * lifecycle hooks forward each event to it. The static Description, Register and Unregister entry
 * points accept either a C2SModuleArgument or a JSON string; a string is parsed with gson and
 * passed to the argument overload. A null handler is replaced by one that reports to the module
 * delegate under the matching C2SModuleApi value. These static methods act on push.libPush and
 * need weakActivity to return an activity; they return a default C2SModuleError at once, and
 * results arrive later on the UI thread.
 */
package com.daldavel.module;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.push.Push;
import com.daldavel.module.push.PushCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2SModulePush extends C2SModule {
    /**
     * Callback handed to libPush in initialize; neither the GCM nor the local push handler acts on
     * the event it receives.
     */
    private class FnPushCallback implements PushCallback {

        @Override
        public void onReceivedGCMPush(int arg0, int arg1) {
        }

        @Override
        public void onReceivedLocalPush(int arg0, int arg1) {
        }
    }
    
    /**
     * Push library handle; both constructors assign it, and every lifecycle hook checks it for
     * null before forwarding.
     */
    public Push libPush = null;
    
    /**
     * Reads the staging flag, the third-party flags and the sender list from the argument, then
     * applies them to the Push instance for the current activity.
     */
    public C2SModulePush(C2SModuleArgument argument) {
        super();
        
        boolean useStaging = argument.getBoolean("useStaging");
        // Any one of the three third-party flags turns third-party push on.
        boolean usePartyPush = argument.getBoolean("useJpush") || argument.getBoolean("useAmazonPush") || argument.getBoolean("useThirdPartyPush");
        
        Object [] objSenders = (Object []) argument.getObject("senderIdList");
        String [] senders = null;
        
        // Copies String entries in order into an array of the full input length; the first
        // non-String entry ends copying and leaves its slot and every later slot null, e.g. {"a",
        // 5, "b"} gives {"a", null, null}. A missing list leaves senders null.
        if(objSenders != null) {
            int i = 0;
            senders = new String[objSenders.length];
            for(Object o : objSenders) {
                if(o instanceof  String) {
                    senders[i++] = (String) o;
                } else {
                    break;
                }
            }
        }
        
        // These setters run on the Push instance before initialize later calls start on it.
        libPush = Push.getInstance(weakActivity.get());
        libPush.setUseTestServer(useStaging);
        libPush.setUseThirdPartyPush(usePartyPush);
        libPush.setExtendsSenderIDs(senders);
    }
    
    /**
     * Only fetches the Push instance without applying any configuration; the boolean is never
     * read.
     */
    public C2SModulePush(boolean dummy) {
        super();
        libPush = Push.getInstance(weakActivity.get());
    }
    
    public static C2SModuleError Description(C2SModuleArgument argument) {
        return Description(argument, null);
    }

    /**
     * Reads the stored push settings, overrides them with any keys present in the argument, writes
     * back what changed, then re-reads the library and reports its actual state.
     */
    public static C2SModuleError Description(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        final C2SModuleArgument argForCompletion;
        if(argument == null) {
            argForCompletion = new C2SModuleArgument();
        } else {
            argForCompletion = argument;
        }
        final C2SModuleCompletionHandler handlerForCompletion;
        // Without a caller handler, the reply goes to the delegate tagged PushDescription.
        if(completionHandler == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.PushDescription, argument, error);
                }
            };
        } else {
            handlerForCompletion = completionHandler;
        }

        push.libPush.getPush();
        int sound = push.libPush.getSound();
        int vibrate = push.libPush.getVib();
        // The library stores the push flag as 3 for on, and any other value reads as off; the
        // notice and night flags use 1 for on.
        boolean pushEnabled = push.libPush.getPush() == 3 ? true : false;
        boolean agreeNotice = push.libPush.getAgreeNotice() == 1 ? true : false ;
        boolean agreeNight = push.libPush.getAgreeNight() == 1 ? true : false ;

        push.libPush.getOperationGCMPushOnRunning();
        push.libPush.getOperationLocalPushOnRunning();
        
        // Absent keys keep the stored value. usePush, useNotice and useNight only change locals
        // here and are written further down, while sound, vibrate and the two operation flags are
        // written immediately.
        if(argForCompletion.containsKey("usePush")) {
            pushEnabled = argForCompletion.getBoolean("usePush");
        }

        if(argForCompletion.containsKey("sound")) {
            boolean enabled = argForCompletion.getBoolean("sound");
            // Sound and vibration are written as 3 for on and 2 for off.
            push.libPush.setSound(enabled ? 3 : 2);
        }
        
        if(argForCompletion.containsKey("vibrate")) {
            boolean enabled = argForCompletion.getBoolean("vibrate");
            push.libPush.setVib(enabled ? 3 : 2);
        }

        if(argForCompletion.containsKey("operationGCM")) {
            boolean enabled = argForCompletion.getBoolean("operationGCM");
            push.libPush.setOperationGCMPushOnRunning(enabled);
        }

        if(argForCompletion.containsKey("operationLocal")) {
            boolean enabled = argForCompletion.getBoolean("operationLocal");
            push.libPush.setOperationLocalPushOnRunning(enabled);
        }
        
        if(argForCompletion.containsKey("useNotice")) {
            agreeNotice = argForCompletion.getBoolean("useNotice");
        } 

        if(argForCompletion.containsKey("useNight")) {
            agreeNight = argForCompletion.getBoolean("useNight");
        } 

        final int flag = pushEnabled ? 3 : 2;
        final int noticeFlag = agreeNotice ? 1 : 0;
        final int nightFlag = agreeNight ? 1 : 0;
        
        // Writes only when the value differs, e.g. a stored 3 with usePush true gives flag 3 and
        // no setPush call.
        if(flag != push.libPush.getPush()) {
            push.libPush.setPush(flag);
        }

        // Notice and night are written together by setAgree, so a change to either one sends both
        // current flags.
        if(noticeFlag != push.libPush.getAgreeNotice() || 
           nightFlag != push.libPush.getAgreeNight()) {
            push.libPush.setAgree(noticeFlag, nightFlag);
        }
        
        {
            // Re-reads everything from the library, so the reply reflects what it stored rather
            // than what was requested.
            sound = push.libPush.getSound();
            vibrate = push.libPush.getVib();
            pushEnabled = push.libPush.getPush() == 3 ? true : false;
            agreeNotice = push.libPush.getAgreeNotice() == 1 ? true : false ;
            agreeNight = push.libPush.getAgreeNight() == 1 ? true : false ;

            boolean operationGCM = push.libPush.getOperationGCMPushOnRunning();
            boolean operationLocal = push.libPush.getOperationLocalPushOnRunning();
            
            final boolean usePush = pushEnabled;
            final boolean useNotice = agreeNotice;
            final boolean useNight = agreeNight;
            // When reading, 1 or 3 both count as on, although this method itself writes only 3 or
            // 2.
            final boolean useSound = (sound == 1 || sound == 3) ? true : false;
            final boolean useVibrate =  (vibrate == 1 || vibrate == 3) ? true : false;
            
            argForCompletion.putData("usePush", usePush);
            argForCompletion.putData("useNotice", useNotice);
            argForCompletion.putData("useNight", useNight);
            argForCompletion.putData("sound", useSound);
            argForCompletion.putData("vibrate", useVibrate);

            argForCompletion.putData("operationGCM", operationGCM);
            argForCompletion.putData("operationLocal", operationLocal);

            // The reply also carries the registration id from libPush under pushToken.
            argForCompletion.putData("pushToken", push.libPush.getRegistrationId());
            
            // The handler runs on the UI thread after this method has returned, so the returned
            // error says nothing about the reply.
            weakActivity.get().runOnUiThread(new Runnable(){
                @Override
                public void run() { 
                    handlerForCompletion.onComplete(argForCompletion, null);
                }
            });
        }
        return new C2SModuleError();
    }
    
    /**
     * A null or empty string yields a null argument, which the argument overload replaces with an
     * empty one. A parse exception returns InvalidJsonFormat with its message and calls nothing
     * further.
     */
    public static C2SModuleError Description(String json) {
        C2SModuleArgument argument = null;
        
        try {
            if(json != null && !json.isEmpty()) {
                argument = gson.fromJson(json, C2SModuleArgument.class);
            }
        } catch(Exception e) {
            return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
        }
        
        return Description(argument, null);
    }
    
    public static C2SModuleError Description(String json, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = null;
        
        try {
            if(json != null && !json.isEmpty()) {
                argument = gson.fromJson(json, C2SModuleArgument.class);
            }
        } catch(Exception e) {
            return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
        }
        
        return Description(argument, completionHandler);
    }
    
    public static C2SModuleError Register(C2SModuleArgument argument) {
        return Register(argument, null);
    }
    
    /**
     * Schedules a local push from the argument fields after checking that pushId and after are
     * present; every other field is read as given and may be absent.
     */
    public static C2SModuleError Register(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        final C2SModuleArgument argForCompletion;
        if(argument == null) {
            argForCompletion = new C2SModuleArgument();
        } else {
            argForCompletion = argument;
        }

        final C2SModuleCompletionHandler handlerForCompletion;
        if(completionHandler == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.PushRegister, argument, error);
                }
            };
        } else {
            handlerForCompletion = completionHandler;
        }
        
        // Presence is checked with getObject before the typed getters run. Each failure returns
        // InvalidArg without calling any handler.
        if(argForCompletion.getObject("pushId") == null) {
            return new C2SModuleError("pushId is missing", C2SModuleError.Code.InvalidArg);
        } else if(argForCompletion.getObject("after") == null) {
            return new C2SModuleError("after is missing", C2SModuleError.Code.InvalidArg);
        }

        int pushId     = argForCompletion.getInteger("pushId");
        long after     = argForCompletion.getLong("after");
        String title   = argForCompletion.getString("title");
        String message = argForCompletion.getString("message");

        String sound   = argForCompletion.getString("sound");
        String bmsg    = argForCompletion.getString("bigMessage");
        String ticker  = argForCompletion.getString("ticker");
        String type    = argForCompletion.getString("type");

        String icon      = argForCompletion.getString("icon");
        String active    = argForCompletion.getString("active");
        String broadcast = argForCompletion.getString("broadcastAction");
        int bucketType   = argForCompletion.getInteger("bucketType");
        int bucketSize   = argForCompletion.getInteger("bucketSize");
        String bigPicture= argForCompletion.getString("bigPicture");
        int color        = argForCompletion.getInteger("iconColor");

        // Argument keys are copied into a Bundle under the library's own names, which differ in
        // places: pushId becomes noticeID, message becomes msg, bigMessage becomes bigmsg, and
        // bucketType, bucketSize and bigPicture are lowercased.
        Bundle bundle = new Bundle();
        bundle.putInt("noticeID", pushId);
        bundle.putString("title", title);
        bundle.putString("msg", message);
        bundle.putString("bigmsg", bmsg);
        bundle.putString("ticker", ticker);
        bundle.putString("type", type);
        bundle.putString("icon", icon);
        bundle.putString("sound", sound);
        bundle.putString("active", active);
        bundle.putLong("after", after);
        bundle.putString("broadcastAction", broadcast);
        bundle.putInt("buckettype", bucketType);
        bundle.putInt("bucketsize", bucketSize);
        bundle.putString("bigpicture", bigPicture);
        JSONObject jsonColor = new JSONObject();
        // iconColor is split into 8-bit channels and any higher byte is dropped, e.g. 0x336699
        // gives r 51, g 102, b 153, stored as a JSON string under icon_color.
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0xFF00) >> 8;
        int b = (color & 0xFF);
        // JSONObject.put declares the checked JSONException, which is printed here rather than
        // propagated.
        try {
            jsonColor.put("r", r);
            jsonColor.put("g", g);
            jsonColor.put("b", b);
        } catch(Exception e) {
            e.printStackTrace();
        }
        bundle.putString("icon_color", jsonColor.toString());
        
        // After the registration call, the handler receives the caller's own argument unchanged.
        push.libPush.registerLocalpush(bundle);
        weakActivity.get().runOnUiThread(new Runnable(){
            @Override
            public void run() { 
                handlerForCompletion.onComplete(argForCompletion, null);
            }
        });
        return new C2SModuleError();
    }
    
    public static C2SModuleError Register(String json) {
        C2SModuleArgument argument = null;
        
        try {
            if(json != null && !json.isEmpty()) {
                argument = gson.fromJson(json, C2SModuleArgument.class);
            }
        } catch(Exception e) {
            return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
        }
        
        return Register(argument, null);
    }
    
    public static C2SModuleError Register(String json, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = null;
        
        try {
            if(json != null && !json.isEmpty()) {
                argument = gson.fromJson(json, C2SModuleArgument.class);
            }
        } catch(Exception e) {
            return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
        }
        
        return Register(argument, completionHandler);
    }

    public static C2SModuleError Unregister(C2SModuleArgument argument) {
        return Unregister(argument, null);
    }
    
    /**
     * Cancels one or more local pushes named by pushId, which may be a single number, a numeric
     * string, or an array of numbers.
     */
    public static C2SModuleError Unregister(C2SModuleArgument argument, C2SModuleCompletionHandler completionHandler) {
        final C2SModuleArgument argForCompletion;
        if(argument == null) {
            argForCompletion = new C2SModuleArgument();
        } else {
            argForCompletion = argument;
        }
        
        final C2SModuleCompletionHandler handlerForCompletion;
        if(completionHandler == null) {
            handlerForCompletion = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.PushUnregister, argument, error);
                }
            };
        } else {
            handlerForCompletion = completionHandler;
        }
        
        Object idObj = null;
        Object [] idList = null;
        int idCount  = 0;
            
        try {
            // pushId is read twice: once as a plain object and once cast to Object[]. For a scalar
            // the cast throws ClassCastException, which is logged and leaves idList null.
            idObj = argForCompletion.getObject("pushId");
        } catch (ClassCastException exception) {
            Log.d("Push", "Unregister pushId parse fail.");
        } 
            
        try {
            idList = (Object[]) argForCompletion.getObject("pushId");

            if(idList != null) {
                idCount = idList.length;
            }
        } catch (ClassCastException exception) {
            Log.d("Push", "Unregister pushIdList parse fail.");
        } 
        
        // Fails only when pushId is absent altogether.
        if(idObj == null && idList == null) {
            return new C2SModuleError("idList is missing", C2SModuleError.Code.InvalidArg);
        }

        // Only a non-empty array takes this branch. An empty array has idCount 0 and falls through
        // to the scalar checks, matches none of them, and returns the type error.
        if(idCount > 0) {
            if(idList instanceof Object[]) {
                for(Object pushId : idList) {
                    // Numbers that gson parses into a plain Object arrive as Double, so each id is
                    // narrowed to int, e.g. 7.0 becomes 7; any other element is cast to Integer.
                    if(pushId instanceof Double) {
                        push.libPush.unRegisterLocalpush(((Double)pushId).intValue());
                    } else if(pushId instanceof Float) {
                        push.libPush.unRegisterLocalpush(((Float) pushId).intValue());
                    } else {
                        push.libPush.unRegisterLocalpush((Integer)pushId);
                    }
                }

                final Object [] idListFinal = idList;
                // The reply is rebuilt from the array as an ArrayList of ints using the same
                // conversions, and it replaces the caller's argument.
                weakActivity.get().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        ArrayList<Integer> integerList = new ArrayList<Integer>();
                        for(Object o : idListFinal) {
                            if(o instanceof Double) {
                                integerList.add(((Double)o).intValue());
                            } else if(o instanceof Float) {
                                integerList.add(((Float)o).intValue());
                            } else {
                                integerList.add((Integer)o);
                            }
                        }
                        C2SModuleArgument argForCompletion = new C2SModuleArgument();
                        argForCompletion.put("pushId", integerList);
                        handlerForCompletion.onComplete(argForCompletion, null);
                    }
                });
            } else {
                return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
            }
        } else if(idObj instanceof Integer) {
            push.libPush.unRegisterLocalpush((Integer)idObj);
            final Object idListFinal = idObj;
            weakActivity.get().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    C2SModuleArgument argForCompletion = new C2SModuleArgument();
                    argForCompletion.put("pushId", new Object [] {((Integer)idListFinal).intValue()});
                    handlerForCompletion.onComplete(argForCompletion, null);
                }
            });
        } else if(idObj instanceof Double) {
            push.libPush.unRegisterLocalpush(((Double)idObj).intValue());
            final Object idListFinal = idObj;
            weakActivity.get().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    C2SModuleArgument argForCompletion = new C2SModuleArgument();
                    argForCompletion.put("pushId", new Object [] {((Double)idListFinal).intValue()});
                    handlerForCompletion.onComplete(argForCompletion, null);
                }
            });
        } else if(idObj instanceof String){
            // A string id is parsed with Integer.parseInt, e.g. "12" cancels push 12.
            push.libPush.unRegisterLocalpush(Integer.parseInt((String)idObj));
            final Object idListFinal = idObj;
            weakActivity.get().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    C2SModuleArgument argForCompletion = new C2SModuleArgument();
                    argForCompletion.put("pushId", new Object [] {Integer.parseInt((String)idListFinal)});
                    handlerForCompletion.onComplete(argForCompletion, null);
                }
            });
        } else {
            return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
        }
            
        return new C2SModuleError();
    }
    
    public static C2SModuleError Unregister(String json) {
        C2SModuleArgument argument = null;
        
        try {
            if(json != null && !json.isEmpty()) {
                argument = gson.fromJson(json, C2SModuleArgument.class);
            }
        } catch(Exception e) {
            return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
        }

        return Unregister(argument, null);
    }
    
    public static C2SModuleError Unregister(String json, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument argument = null;
        
        try {
            if(json != null && !json.isEmpty()) {
                argument = gson.fromJson(json, C2SModuleArgument.class);
            }
        } catch(Exception e) {
            return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
        }

        return Unregister(argument, completionHandler);
    }
    
    /**
     * Applies the showLog flag, registers the callback and then starts the library; argument must
     * be non-null because it is read directly.
     */
    public C2SModuleError initialize(C2SModuleArgument argument) {
        boolean showLog = argument.getBoolean("showLog");
        
        libPush.setLogged(showLog);
        libPush.registerCallbackHandler(new FnPushCallback());
        libPush.start();
        
        return new C2SModuleError();
    }

    /**
     * Activity results, new intents and focus changes are forwarded to libPush unchanged.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        if(libPush != null) {
            libPush.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyInternal() {
        if(libPush != null) {
            libPush.onActivityDestroyed();
        }
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
        if(libPush != null) {
            libPush.onNewIntent(intent);
        }
    }

    @Override
    public void onPauseInternal() {
        if(libPush != null) {
            libPush.onActivityPaused();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
        
    }
    
    /**
     * Restart, start, resume, pause, stop and destroy each call the matching libPush activity
     * method, skipping when libPush is null.
     */
    @Override
    public void onRestartInternal() {
        if(libPush != null) {
            libPush.onActivityRestarted();
        }
    }

    @Override
    public void onResumeInternal() {
        if(libPush != null) {
            libPush.onActivityResumed();
        }
    }

    @Override
    public void onStartInternal() {
        if(libPush != null) {
            libPush.onActivityStarted();
        }
    }

    @Override
    public void onStopInternal() {
        if(libPush != null) {
            libPush.onActivityStopped();
        }
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
        if(libPush != null) {
            libPush.onWindowFocusChanged(hasFocus);
        }
    }
}
