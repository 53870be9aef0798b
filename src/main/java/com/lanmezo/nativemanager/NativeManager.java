/*
 * Bridges Unity and the native action objects in both directions. request takes a key such as
 * "gamecenter.login": the part before the dot picks a class from classMap, whose single instance
 * is made by reflection on first use and cached in actionMap, and the part after the dot names the
 * public method invoked. call splits "Object.method" the same way and sends the message to that
 * Unity GameObject. Activity events go to the first cached action implementing IActivityListener.
 */
package com.lanmezo.nativemanager;

import android.content.Intent;
import android.util.Log;

import com.lanmezo.action.AdMobAction;
import com.lanmezo.action.FaceBookAction;
import com.lanmezo.action.StoveAction;
import com.lanmezo.action.SystemAction;
import com.lanmezo.action.TapjoyAction;
import com.lanmezo.action.VungleAction;
import com.lanmezo.gamecenter.GameCenter;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class NativeManager {
    private static final String TAG = "NativeManager";
    /**
     * Double-checked locking: volatile makes a thread that skips the lock see a fully built
     * instance; the field and constructor are public, so other instances can still be made.
     */
    public static volatile NativeManager instance = null;
    public static NativeManager getInstance() {
        if(instance == null) {
            synchronized (NativeManager.class) {
                if(instance == null) {
                    instance = new NativeManager();
                }
            }
        }
        return instance;
    }

    private HashMap<String, Object> actionMap = new HashMap<String, Object>();
    /**
     * Keys are lower-case and matched case-sensitively; each class needs a public no-arg
     * constructor for newInstance.
     */
    private HashMap<String, Class> classMap = new HashMap<String, Class>();

    public NativeManager(){
        classMap.put("system", SystemAction.class);
        classMap.put("facebook",FaceBookAction.class);
        classMap.put("stove",StoveAction.class);
        classMap.put("admob",AdMobAction.class);
        classMap.put("gamecenter",GameCenter.class);
        classMap.put("vungle",VungleAction.class);
        classMap.put("tapjoy",TapjoyAction.class);

    }

    // Dispatches "action.method" to a no-arg method, falling back to a single String parameter.
    public String request(String key, String message){
    	Log.w("Native", "In request!!!!!!");
        String result = null;
        // These lines sit outside the try: a key without a dot throws
        // ArrayIndexOutOfBoundsException to the caller, while in "a.b.c" everything after "b" is
        // ignored.
        String[] keys = key.split("\\.");
        String action = keys[0];
        String func = keys[1];
        Log.w(TAG, "Call From Unity:" + action + ":" + func + ":" + message);

        try{
            Object object = getAction(action);
            try{
                // The no-argument overload wins when both exist, and message is then ignored;
                // getMethod finds public methods only.
                Method method = object.getClass().getMethod(func);
                if(method.getReturnType().equals(Void.TYPE)){
                    method.invoke(object);
                    // Void methods yield the literal marker "Void.TPYE" instead of null.
                    result = "Void.TPYE";
                }
                else{
                    // A non-String return makes the cast throw ClassCastException, which the outer
                    // catch turns into a stack-trace string.
                    result = (String) method.invoke(object);
                }
            }
            catch(NoSuchMethodException e){
                // If no one-String overload exists either, this getMethod throws
                // NoSuchMethodException into the outer catch.
                if(object.getClass().getMethod(func, String.class).getReturnType().equals(Void.TYPE)){
                    object.getClass().getMethod(func, String.class).invoke(object, message);
                    result = "Void.TPYE";
                }
                else{
                    result = (String) object.getClass().getMethod(func, String.class).invoke(object, message);
                }
            }
        }catch (Exception e){
            // Failures come back as text, not exceptions; unwrapping InvocationTargetException
            // shows the action method's own exception instead of the reflection wrapper.
            result = getStackTrace(e instanceof InvocationTargetException ? e.getCause() : e);
        }

        return result;
    }

    private Object getAction(String key) throws Exception{
        Object action = actionMap.get(key);
        if (action == null){
            Class actionClass = classMap.get(key);
            // An unknown key leaves actionClass null, so this throws NullPointerException,
            // returned by request as a trace; nothing is cached, so the next call tries again.
            action = actionClass.newInstance();
            actionMap.put(key, action);
        }

        return action;
    }

    private String getStackTrace(Throwable ex){
        // Frames are appended without separators after the first line.
        String stackTrace = ex + "\n";
        StackTraceElement[] stacks = ex.getStackTrace();
        for(StackTraceElement stack : stacks){
            stackTrace += stack.toString();
        }

        return stackTrace;
    }

    public void call(String key, String message){
        Log.w("NativeManager.java", "Call From Android: "+ key);
        String[] keys = key.split("\\.");
        String objName = keys[0];
        String method = keys[1];
        UnityPlayer.UnitySendMessage(objName, method, message);
    }

    /**
     * Searches only actions already created by request, in HashMap order, which is unspecified
     * when several listeners exist; GameCenter gets callbacks only after its first request.
     */
    private Object findObject(){
        for(String key : actionMap.keySet()){
            Log.w(TAG, "findObjcet key: " + key);
            Object object = actionMap.get(key);
            if(object instanceof IActivityListener){
                return object;
            }
        }

        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "NativeManager onActivityResult: " + requestCode);
        IActivityListener listener = (IActivityListener)findObject();
        if(listener != null){
            listener.onActivityResult(requestCode, resultCode, data);
        }

        // FaceBookAction.callbackManager receives every activity result as well, whatever the
        // request code.
        if(FaceBookAction.callbackManager != null){
            FaceBookAction.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPause(){
        IActivityListener listener = (IActivityListener)findObject();
        if(listener != null){
            listener.onPause();
        }
    }

    public void onResume(){
        IActivityListener listener = (IActivityListener)findObject();
        if(listener != null){
            listener.onResume();
        }
    }
}
