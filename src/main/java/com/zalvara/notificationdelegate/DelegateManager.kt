/*
 * Sends a NotificationData to the first delegate, in list order, whose canHandle accepts its type.
 */
package com.zalvara.notificationdelegate

import android.content.Context

import java.util.NoSuchElementException

class DelegateManager(private val delegates:List<Delegate>){

    private fun getProperDelegate(type: String):Delegate{
        return delegates.first { delegate -> delegate.canHandle(type) }
    }

    @Throws(DelegateNotFoundException::class)
    operator fun invoke(data: NotificationData,context: Context){
        val currentNotificationType = data.type
        try {
            getProperDelegate(currentNotificationType).invoke(context,data)
        }catch (e:Exception){
            // Only a missing delegate becomes DelegateNotFoundException; any other exception
            // thrown by the chosen delegate is swallowed here.
            when (e){
                is NoSuchElementException -> throw DelegateNotFoundException(currentNotificationType)
            }
        }
    }
}
