package com.tallarix.wardamusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in the process, for notifications and PendingIntent request
 * codes.
 */
final class NotificationIds {

	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private NotificationIds() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}

}
