/*
 * Queues and dispatches engagement events, which are JSON messages whose first event names a host
 * and a path, and reports their outcomes through the shared static delegate. Each event enters
 * through FnModuleEngagementCB; it runs at once only when isReadyEngagement() holds, and otherwise
 * waits in a FIFO queue. For the "hive" host, the event's path picks a target type, a process
 * method calls a promotion, coupon or social module, and its completion handler ends the run.
 * Ending the run clears the static isProcess flag and pops the next queued event. The "game" host
 * forwards the raw event object without setting isProcess.
 */
package com.daldavel.module.engagement;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModulePromotion;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUserData;
import com.daldavel.module.manager.ModuleEngagement;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleEngagementManager extends C2SModule {

    /**
     * Static, so every instance shares it: true from startEngagementProcess until
     * endEngagementProcess, and while it is true new events are queued instead of run.
     */
    private static boolean isProcess;

    /**
     * Raw FIFO of EngagementData; entries are added by pushEngagementDataQueue and taken one at a
     * time by doNextEngagementProcess.
     */
    private Queue engagementQueue;
    /**
     * Keys are exact event paths, and the value is the API reported when that path ends; a path
     * that is not a key reports EngagementEnd.
     */
    Map<String, C2SModuleApi> C2SModuleApiMatchEngagementApi;

    /**
     * Coarse routing class of an event path; getTargetApiFromString yields only Auth, Social,
     * Offerwall, Mercury, Game or Unknown, and the switch sends the rest to processUnknown.
     */
    enum TargetModuleType {
        TargetModuleTypeNone,
        TargetModuleTypeActiveUser,
        TargetModuleTypePush,
        TargetModuleTypeInApp,
        TargetModuleTypeMercury,
        TargetModuleTypeOfferwall,
        TargetModuleTypeAuth,
        TargetModuleTypeSocial,
        TargetModuleTypeHiveIAP,
        TargetModuleTypeAdultAuthorization,
        TargetModuleTypeGame,
        TargetModuleTypeUnknown,
    }

    public C2SModuleEngagementManager() {

        // Events from the engagement module reach this manager only through this listener, so it
        // is registered before the queue exists.
        C2SModuleEngagement.setHiveEngagementListener(new FnModuleEngagementCB());

        engagementQueue = new LinkedList();
        // Resets the shared static flag, so constructing a second manager also marks any run in
        // progress as finished.
        isProcess = false;

        // Both "/socialmessage" and "/socialinvitation" report SnsMessage, and both
        // "/promotionshow" and "/offerwallshow" report PromotionShow.
        C2SModuleApiMatchEngagementApi = new HashMap<String, C2SModuleApi>();
        C2SModuleApiMatchEngagementApi.put("/authlogin", C2SModuleApi.SnsLogin);
        C2SModuleApiMatchEngagementApi.put("/socialcafe", C2SModuleApi.SnsShow);
        C2SModuleApiMatchEngagementApi.put("/socialinquery", C2SModuleApi.SnsShow);
        C2SModuleApiMatchEngagementApi.put("/socialmessage", C2SModuleApi.SnsMessage);
        C2SModuleApiMatchEngagementApi.put("/socialinvitation", C2SModuleApi.SnsMessage);
        C2SModuleApiMatchEngagementApi.put("/promotionshow", C2SModuleApi.PromotionShow);
        C2SModuleApiMatchEngagementApi.put("/offerwallshow", C2SModuleApi.PromotionShow);
        C2SModuleApiMatchEngagementApi.put("/promotioncoupon", C2SModuleApi.EngagementConsumeCoupon);

    }

    /**
     * This hook and the lifecycle and activity hooks after it have empty bodies; all engagement
     * work is driven by the listener callbacks and the queue.
     */
    @Override
    public void onStartInternal() {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    // PARSER
    // ===================================================================
    private TargetModuleType getTargetApiFromString(String apiString) {
        // Returned when no prefix matches, such as "/game2" failing nothing but "/unknown"
        // matching none; apiString must not be null.
        TargetModuleType targetApiType = TargetModuleType.TargetModuleTypeUnknown;

        // Parallel arrays: index i of strVector maps to index i of typeVector, so "/promotion"
        // maps to Mercury; the two arrays must keep the same length and order.
        String[] strVector = new String[] {"/auth", "/social", "/offerwall", "/promotion", "/game"};
        TargetModuleType[] typeVector = new TargetModuleType[] {TargetModuleType.TargetModuleTypeAuth, TargetModuleType.TargetModuleTypeSocial, TargetModuleType.TargetModuleTypeOfferwall, TargetModuleType.TargetModuleTypeMercury, TargetModuleType.TargetModuleTypeGame};

        int size = strVector.length;
        // There is no break, so a later match would win, but no prefix here starts another, so at
        // most one matches: "/socialcafe" matches "/social" at i = 1 and yields Social.
        for (int i = 0; i < size; ++i) {
            String str = strVector[i];
            if (apiString.startsWith(str)) {
                targetApiType = typeVector[i];
            }
        }

        return targetApiType;
    } // getTargetApiFromString

    private C2SModuleArgument urlParameters(String urlString) {
        C2SModuleArgument param = null;
        // No query means no arguments: null or "" returns null, and each process method treats a
        // null param as its own case.
        if (urlString == null || urlString.equals("")) {
            return param;
        }

        JSONObject jsonObject = null;
        try{
            // The query must be a JSON object string; a malformed one prints the stack trace and
            // yields null, as if no query were given.
            jsonObject = new JSONObject(urlString);
            param = new C2SModuleArgument(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param;
    } // urlParameters

    // ===================================================================

    // ENGAGEMENT PROCESS
    // ===================================================================
    private String getFunctionSelectorFromApi(C2SModuleEngagementManager.TargetModuleType targetModuleType, String apiString, C2SModuleArgument params, C2SModuleCompletionHandler completionHandler)
    {

        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] getFunctionSelectorFromApi" );
        // Auth and Social share processSocial, which tells "/authlogin" apart by prefix; every
        // listed non-routed type falls through to processUnknown.
        switch ( targetModuleType )
        {
            case TargetModuleTypeMercury:
                processMercury(apiString, params, completionHandler);
                break;

            case TargetModuleTypeOfferwall:
                processOfferwall(apiString, params, completionHandler);
                break;

            case TargetModuleTypeAuth:
            case TargetModuleTypeSocial:
                processSocial(apiString, params, completionHandler);
                break;
            case TargetModuleTypeGame:
                processGame(apiString, params, completionHandler);
                break;
            case TargetModuleTypeActiveUser:
            case TargetModuleTypePush:
            case TargetModuleTypeInApp:
            case TargetModuleTypeHiveIAP:
            case TargetModuleTypeAdultAuthorization:
            case TargetModuleTypeNone:
            case TargetModuleTypeUnknown:
            default:
                processUnknown(apiString, params, completionHandler);
                break;
        }
        // Always null; the outcome reaches the caller only through completionHandler.
        return null;
    } // getFunctionSelectorFromApi

    private void processUnknown(String apiString, C2SModuleArgument params, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processUnknown" );
        // Completes synchronously with the incoming params and a FailOperation "Unknown Interwork
        // api" error, which endEngagementProcess then reports.
        completionHandler.onComplete( params, getUnknownApiError() );
    }

    private void processGame(String apiString, C2SModuleArgument params, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processGame" );
        // A "/game" path on the hive host does no work and completes at once with its params and
        // no error.
        completionHandler.onComplete( params, null );
    }

    /**
     * Handles "/promotionshow" and "/promotioncoupon". For these two paths, a null param completes
     * at once with a FailOperation error; any other path completes at once as an unknown one.
     */
    private void processMercury(String apiString, final C2SModuleArgument param,final C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processMercury" );
        if (apiString.startsWith("/promotionshow")) {
            if (param != null) {
                // Runs 500 ms later on the main thread, so completion is always asynchronous on
                // this path.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        final C2SModuleArgument archiveParameters = new C2SModuleArgument();
                        archiveParameters.put("type", "customWebview");
                        try {
                            // The numeric view id comes from the "type" query value, for example
                            // "7" gives viewId 7; a non-numeric value completes with a null result
                            // and a FailOperation error, without calling the promotion module.
                            archiveParameters.put("viewId", new Integer(param.getString("type")).intValue());
                        } catch (NumberFormatException e) {
                            completionHandler.onComplete( null, new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation) );
                            return;
                        }

                        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processMercury customWebview show" );

                        C2SModulePromotion.Show(archiveParameters, new C2SModuleCompletionHandler() {
                            public void onComplete(C2SModuleArgument result, C2SModuleError error)
                            {
                                // The promotion result is copied into a new argument before
                                // forwarding; a null result is forwarded as null.
                                C2SModuleArgument param = null;
                                if( result != null )
                                {
                                    param = new C2SModuleArgument( result );
                                }
                                C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processMercury customWebview onComplete" );
                                completionHandler.onComplete( param, error );
                            }
                        } );
                    }
                }, 500);
            } else {
                C2SModuleError error = new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation);
                completionHandler.onComplete( null, error);
            }
        } else if (apiString.startsWith("/promotioncoupon")) {
            if (param != null) {
                // On the main looper, as the show above: the game may call from a thread without one.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleEngagement.LogD("[C2SModuleEngagementManager] processMercury consumeCoupon");
                        final C2SModuleArgument archiveParameters = new C2SModuleArgument();
                        // Reads the lowercase "couponid" query key and sends it as "couponId",
                        // with the language taken from the active user's country value.
                        archiveParameters.put("couponId", param.getString("couponid"));
                        archiveParameters.put("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.COUNTRY));
                        JSONObject object = new JSONObject();

                        try {
                            // additionalInfo is sent as a JSON string, {"server": <server id>},
                            // not as a nested object.
                            object.put("server", ActiveUserData.get(ActiveUserData.DATA_INDEX.SERVER_ID));
                            archiveParameters.put("additionalInfo", object.toString());

                            C2SModuleEngagement.ConsumeCoupon(archiveParameters, new C2SModuleCompletionHandler() {
                                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                                    C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processMercury consumeCoupon onComplete" );
                                    completionHandler.onComplete(argument, error);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            } else {
                C2SModuleError error = new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation);
                completionHandler.onComplete( null, error);
            }
        } else {
            processUnknown(apiString, param, completionHandler);
        }
    }

    private void processOfferwall(String apiString, C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processOfferwall" );
        // Only "/offerwallshow" calls a module, any other path ends as an unknown one. The type is
        // fixed to "offerwall", and the incoming param is not used.
        if (apiString.startsWith("/offerwallshow"))
        {
            C2SModuleArgument parameters = new C2SModuleArgument();
            parameters.put("type", "offerwall");
            C2SModulePromotion.Show(parameters, new C2SModuleCompletionHandler() {
                public void onComplete(C2SModuleArgument argument, C2SModuleError error)
                {
                    // Copies a non-null module result before forwarding, as the promotion show
                    // does.
                    C2SModuleArgument param = null;
                    if( argument != null )
                    {
                        param = new C2SModuleArgument( argument );
                    }
                    completionHandler.onComplete(param, error);
                }
            });
        }
        else
        {
            processUnknown(apiString, param, completionHandler);
        }
    }

    private void processSocial(String apiString, C2SModuleArgument params, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] processSocial" );

        // Holds only a synchronous failure; on success each module call owns completionHandler and
        // finishes the run itself.
        C2SModuleError error = null;
        if (apiString.startsWith("/authlogin"))
        {
            // Login takes no arguments here; any query params are not passed on.
            error = C2SModuleSns.Login((C2SModuleArgument) null, completionHandler);
        }
        else if (apiString.startsWith("/socialcafe"))
        {
            C2SModuleArgument parameters = new C2SModuleArgument();
            parameters.put("type", "cafe");
            error = C2SModuleSns.Show(parameters, completionHandler);
        }
        else if (apiString.startsWith("/socialinquery"))
        {
            C2SModuleArgument parameters = new C2SModuleArgument();
            parameters.put("type", "inquiry");
            error = C2SModuleSns.Show(parameters, completionHandler);
        }
        else if ((apiString.startsWith("/socialmessage") || apiString.startsWith("/socialinvitation")) && params == null)
        {
            error = new C2SModuleError("[C2SModuleEngagementManager] wrong parameter", C2SModuleError.Code.FailOperation);
        }
        else if (apiString.startsWith("/socialmessage"))
        {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("uid", params.getString("uid"));
            param.put("message", params.getString("text"));
            // A message is sent with push and without invite; the only difference in the
            // invitation branch is invite true and an empty-text fallback.
            param.put("imageURL", null);
            param.put("usePush", true);
            param.put("invite", false);
            error = C2SModuleSns.Message( param, completionHandler );
        }
        else if (apiString.startsWith("/socialinvitation"))
        {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("uid", params.getString("uid"));
            // An empty or null "text" becomes "", so the invitation always carries a non-null
            // message.
            param.put("message", TextUtils.isEmpty(params.getString("text")) ? "" : params.getString("text"));
            param.put("imageURL", null);
            param.put("usePush", true);
            param.put("invite", true);
            error = C2SModuleSns.Message(param, completionHandler);
        }
        else
        {
            error = getUnknownApiError();
        }

        // Completes here only when an error with a non-zero code exists; a null or zero-code error
        // leaves completion to the module call, so the handler runs once.
        if ( error != null && error.getCodeToInteger() != 0 )
        {
            completionHandler.onComplete( params, error );
        }
    }

    private C2SModuleError getUnknownApiError()
    {
        return new C2SModuleError( "[C2SModuleEngagementManager] Unknown Interwork api", C2SModuleError.Code.FailOperation );
    }

    /**
     * Builds {"type": apiString, "params": copy of param}, for example "/socialcafe" with null
     * param gives {"type": "/socialcafe", "params": {}}; the slash is kept.
     */
    private C2SModuleArgument getEngagementResultArg( String apiString, C2SModuleArgument param )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] getEngagementResultArg api : "+apiString );
        C2SModuleArgument jsonDictionary = null;
        if( param != null )
        {
            jsonDictionary = new C2SModuleArgument( param );
        }
        else
        {
            jsonDictionary = new C2SModuleArgument();
        }

        C2SModuleArgument result = new C2SModuleArgument();
        result.put( "type",  apiString );
        result.put("params", jsonDictionary);

        return result;
    }

    private void startEngagementProcess( String apiString, C2SModuleArgument params )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] startEngagementProcess" );
        // Set before the start is reported, so events that arrive while the delegate handles
        // EngagementStart are queued.
        C2SModuleEngagementManager.isProcess = true;

        // The start payload is {"engagementArg": {"type": path, "params": query}}, the same shape
        // the end result carries.
        C2SModuleArgument startArgument = attachResultToEngagementParamDictionary( new C2SModuleArgument(), getEngagementResultArg( apiString, params ) );

        C2SModuleEngagementManager.delegate.C2SModuleResult(C2SModuleApi.EngagementStart, startArgument, null);
    }


    /**
     * One deferred event: its source module name and the raw event JSON, replayed later through
     * the same callbacks.
     */
    class EngagementData
    {
        String from;
        String event;
    }

    private void pushEngagementDataQueue( String from, String event )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] pushEngagementDataQueue from : "+from+" event : "+event );

        EngagementData data = new EngagementData();
        data.from = from;
        data.event = event;

        pushEngagementDataQueue( data );
    }

    private void pushEngagementDataQueue(EngagementData data)
    {
        engagementQueue.add( data );
    }

    /**
     * Returns null on an empty queue, which doNextEngagementProcess takes as nothing to do.
     */
    private EngagementData popInterworkDataQueue()
    {
        EngagementData data = null;

        if( !engagementQueue.isEmpty() )
        {
            data = (EngagementData)engagementQueue.poll();
        }

        return data;
    }

    public static boolean isReadyEngagement()
    {
        // An event may run only when none is in progress and the engagement module reports a
        // logged-in user; otherwise callbacks queue it.
        return !C2SModuleEngagementManager.isProcess && ModuleEngagement.getIsLoggedIn();
    }

    public static boolean isInProgress()
    {
        return C2SModuleEngagementManager.isProcess ;
    }

    /**
     * Strips at most one leading slash: "/socialcafe" gives "socialcafe" and "//x" gives "/x"; a
     * string with no slash is returned as is.
     */
    private String removeSlashApi( String apiString )
    {
        if( apiString.startsWith( "/" ) )
        {
            apiString = apiString.substring( "/".length() );
        }

        return apiString;
    }

    /**
     * Returns a copy of result, or an empty argument when it is null, with the engagement info
     * under "engagementArg"; neither input is changed.
     */
    private C2SModuleArgument attachResultToEngagementParamDictionary( C2SModuleArgument result,  C2SModuleArgument engagementResult )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] attachResultToEngagementParamDictionary" );
        if( result == null )
        {
            result = new C2SModuleArgument();
        }

        if( engagementResult == null )
        {
            engagementResult = new C2SModuleArgument();
        }

        C2SModuleArgument returnValue = new C2SModuleArgument( result );
        returnValue.put( "engagementArg", engagementResult );

        return returnValue;
    }

    /**
     * Map form of the attach step: copies result, or an empty map, and stores the engagement map
     * under "interworkArg".
     */
    private Map<String, Map<String, String>> attachResultToEngagementParamDictionary(Map<String, Map<String, String>> result,  Map<String, String> engagementResult )
    {
        if( engagementResult == null )
        {
            engagementResult = new HashMap<String, String>();
        }

        if( result == null )
        {
            result = new HashMap<String, Map<String, String>>();
        }

        Map<String, Map<String, String>> returnValue = new HashMap<String, Map<String, String>>( result );
        returnValue.put( "interworkArg", engagementResult );

        return returnValue;
    }

    /**
     * Copies param, or starts empty, and sets "type" to the path without its leading slash, so
     * "/socialcafe" becomes "socialcafe".
     */
    private Map<String, String> getInterworkResultArg( String apiString, Map<String, String> param )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] getInterworkResultArg api : "+apiString );
        Map<String, String> jsonDictionary = null;
        if( param != null )
        {
            jsonDictionary = new HashMap<String, String>( param );
        }
        else
        {
            jsonDictionary = new HashMap<String, String>();
        }

        jsonDictionary.put( "type",  removeSlashApi( apiString ) );

        return jsonDictionary;
    }

    private void callProcessorFunction( final TargetModuleType targetModuleType, final String apiString, final C2SModuleArgument params, C2SModuleCompletionHandler completionHandler )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] callProcessorFunction" );
        // The selector's return value is ignored; only the completion handler carries the outcome.
        getFunctionSelectorFromApi( targetModuleType, apiString, params, completionHandler );
    }

    private void endEngagementProcess( String apiString, C2SModuleArgument params, C2SModuleArgument result, C2SModuleError error )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] endEngagementProcess" );

        // Exact lookup: "/socialinquery" reports SnsShow, while any path not in the map, such as
        // "/game", reports EngagementEnd.
        C2SModuleApi c2SModuleApi = getC2SModuleApiMatchingFromInterworkApi( apiString );
        C2SModuleArgument param = attachResultToEngagementParamDictionary( result, getEngagementResultArg( apiString, params ) );

        // The module result is sent with the original path and query under "engagementArg",
        // together with the module's error, which may be null.
        C2SModuleEngagementManager.delegate.C2SModuleResult(
                c2SModuleApi,
                param,
                error
        );

        // Cleared after the delegate call and before draining, so the next queued event sees the
        // manager ready.
        isProcess = false;

        doNextEngagementProcess();
    }

    private C2SModuleApi getC2SModuleApiMatchingFromInterworkApi( String apiString )
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] getC2SModuleApiMatchingFromInterworkApi" );
        // Dispatch matches by prefix but this matches the whole path, so "/promotionshow2" shows a
        // promotion yet reports EngagementEnd.
        C2SModuleApi c2SModuleApi = C2SModuleApiMatchEngagementApi.get( apiString );

        if( c2SModuleApi == null )
        {
            c2SModuleApi = C2SModuleApi.EngagementEnd;
        }

        return c2SModuleApi;
    }

    public void doNextEngagementProcess()
    {
        C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] doNextEngagementProcess" );
        // Takes a single entry; further entries are drained when that one ends, through
        // endEngagementProcess or the game callback.
        EngagementData data = popInterworkDataQueue();

        if( data != null )
        {
            String host = null;

            try
            {
                JSONObject json = new JSONObject( data.event );

                // Only the first element of "events" is read, and its "host" picks the handler.
                host = json.getJSONArray("events").getJSONObject(0).getJSONObject("event").getString("host");
                if(TextUtils.equals(host, "hive")) {
                    // A fresh callback instance still works on this manager's queue and flag; if
                    // the manager is not ready, the handler puts the entry back at the tail and
                    // draining stops until the next trigger.
                    new C2SModuleEngagementManager.FnModuleEngagementCB().onProcessHiveEngagement(data.from, data.event);
                } else if(TextUtils.equals(host, "game")) {
                    new C2SModuleEngagementManager.FnModuleEngagementCB().onProcessGameEngagement(data.from, data.event);
                } else {
                    new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                }
            }
            catch( JSONException e )
            {
                // A malformed entry is dropped after printing the trace, and no next entry is
                // popped.
                e.printStackTrace();
                new C2SModuleError( ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat );
            }
        }
    }
    // ===================================================================

    // ENGAGEMENT CALLBACK INTERFACE
    // ===================================================================
    public interface OnProcessEngagement {
        /**
         * Callbacks the engagement module invokes: a plain signal to drain the queue, and one per
         * event host.
         */
        void onProcessEngagement();

        void onProcessGameEngagement(String from, String event);

        void onProcessHiveEngagement(String from, String event);
    }

    public class FnModuleEngagementCB implements OnProcessEngagement {
        @Override
        public void onProcessEngagement() {
            // Runs at most one queued event, using the same readiness check as a direct call.
            doNextEngagementProcess();
        }


        @Override
        public void onProcessGameEngagement(String from, String event) {
            C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] onProcessGameEngagement isReadyEngagement() : " + isReadyEngagement() );
            // Game events do not set isProcess, so they never block later events; they only wait
            // while a hive event runs or no user is logged in.
            if (isReadyEngagement()) {
                C2SModuleArgument result = null;
                try {
                    JSONObject json = new JSONObject(event);
                    // The delegate receives the first event object itself, host and all, as
                    // EngagementGameScheme.
                    result = new C2SModuleArgument(json.getJSONArray("events").getJSONObject(0).getJSONObject("event"));
                    C2SModuleEngagementManager.delegate.C2SModuleResult(C2SModuleApi.EngagementGameScheme, result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                }

                // Runs after success or a JSON failure alike, so one bad game event does not stall
                // the queue.
                doNextEngagementProcess();
            }
            else
            {
                pushEngagementDataQueue(from, event);
            }
        }

        @Override
        public void onProcessHiveEngagement(String from, String event) {
            C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] onProcessHiveEngagement isReadyEngagement() : " + isReadyEngagement() );

            if( isReadyEngagement() )
            {
                try
                {
                    JSONObject json = new JSONObject( event );

                    JSONObject path = json.getJSONArray( "events" ).getJSONObject(0).getJSONObject( "event" );

                    // "path" selects both the processor, by prefix, and the reported API, by exact
                    // match.
                    final String    apiString	= path.getString( "path" );
                    // org.json get throws JSONException when "query" is absent, so such an event
                    // is dropped by the catch below.
                    Object objQuery = path.get("query");
                    // Only an object query is used; a string or array query runs the action with a
                    // null param.
                    String queryString = objQuery != null && objQuery instanceof JSONObject ? objQuery.toString() : null;


                    final TargetModuleType	targetModuleTypes	= getTargetApiFromString( apiString );
                    // The query object is turned back into text and parsed again; for example
                    // {"couponid":"A1"} gives an argument whose getString("couponid") is "A1".
                    final C2SModuleArgument		param				= urlParameters( queryString );


                    // Must come before the processor runs: a processor may complete synchronously,
                    // and endEngagementProcess would then run before the start was reported.
                    startEngagementProcess( apiString, param );

                    C2SModuleEngagement.LogD( "[C2SModuleEngagementManager] onProcessHiveEngagement from : "+from );
                    // Events coming from the mercury module first close its open dialogs, so the
                    // triggered action is not shown behind them.
                    if( from != null && from.equals( ModuleEngagement.MODULE_NAME.MERCURY.getValue() ) )
                    {
                        promotion.libMercury.closeAllDialog();
                    }

                    // Every processor path ends in this handler, which reports the result, clears
                    // the flag and drains the queue.
                    callProcessorFunction(
                                            targetModuleTypes,
                                            apiString,
                                            param,
                                            new C2SModuleCompletionHandler()
                                            {
                                                public void onComplete(C2SModuleArgument result, C2SModuleError error)
                                                {
                                                    endEngagementProcess( apiString, param, result, error );
                                                }
                                            }
                                        );

                }
                catch( JSONException exception )
                {
                    // A JSON failure is raised before startEngagementProcess, so isProcess stays
                    // unchanged and the event is lost.
                    exception.printStackTrace();
                    new C2SModuleError( ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat );
                }
            }
            else
            {
                // Deferred events keep their arrival order and are replayed by
                // doNextEngagementProcess.
                pushEngagementDataQueue( from, event );
            }
        }
    }
    // ===================================================================
}
