/*
 * Forwards app events to AppsFlyer: trackEvent flattens a JSONObject into a string map, logs it
 * and passes it to AppsFlyerLib under the given event name.
 */
package com.garlatro.android.analytics

import android.content.Context
import android.util.Log
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

object AppsFlyerTracker {

    /**
     * The JSON object is flattened to a string map, because AppsFlyerLib.trackEvent takes a
     * Map<String, String>.
     */
    fun trackEvent(eventName : String,eventJson : JSONObject,context : Context){
        val eventValues = toMap(eventJson)
        sendEvent(eventValues,eventName,context)
    }

    private fun sendEvent(eventValues: Map<String, String>, eventName: String,context: Context) {
        Log.d("aps","evet $eventName values :$eventValues")
        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues)
    }

    /**
     * Copies each top-level key, and getString turns numbers, booleans and nested objects or
     * arrays into their text form.
     */
    private fun toMap(obj : JSONObject) : HashMap<String,String>{
        val mappedJson = HashMap<String,String>()
        val iterator = obj.keys()
        while (iterator.hasNext()){
            val key = iterator.next()
            mappedJson[key] = obj.getString(key)
        }
        return mappedJson
    }
}
