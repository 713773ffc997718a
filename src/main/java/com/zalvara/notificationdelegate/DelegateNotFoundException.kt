/*
 * Thrown by DelegateManager when no delegate accepts a notification type, which it names in its
 * message.
 */
package com.zalvara.notificationdelegate

class DelegateNotFoundException(type: String): Exception("No delegates found for this notification type: $type") {
}
