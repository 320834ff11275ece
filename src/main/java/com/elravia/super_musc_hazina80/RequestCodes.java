/*
 * Hands out request codes from one atomic counter, so concurrent callers each get a different,
 * increasing value.
 */
package com.elravia.super_musc_hazina80;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call. PendingIntents held by the system outlive
 * the process, so the count starts from the clock rather than from 0.
 */
public final class RequestCodes {

	/**
	 * Seeds the counter with whole seconds of the clock; for example, 1,700,000,000,000 ms starts
	 * the count at 1,700,000,000.
	 */
	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
