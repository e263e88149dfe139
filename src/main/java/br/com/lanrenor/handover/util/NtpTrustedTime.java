/*
 * Queries an SNTP server in forceRefresh and afterwards derives the current time locally from the
 * uptime clock, so changes to the device's wall clock don't shift it. One process-wide instance is
 * built lazily from resources. currentTimeMillis may be called only after a refresh has succeeded
 * at least once.
 */
package br.com.lanrenor.handover.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import br.com.lanrenor.handover.R;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;

/**
 * Network time from the SNTP server that the settings name (ntp_server, ntp_port), kept with the
 * elapsed realtime at which it was read, so that the current time needs no new query.
 */
public class NtpTrustedTime {

	private static NtpTrustedTime instance;

	private final String server;
	private final int port;
	private final int timeout;
	private boolean hasCache;
	private long cachedNtpTime;
	private long cachedNtpElapsedRealtime;

	private NtpTrustedTime(String server, int port, int timeout) {
		this.server = server;
		this.port = port;
		this.timeout = timeout;
	}

	/**
	 * Synchronized so that two first callers don't build two instances. Only the first caller's
	 * context is read; later contexts are ignored.
	 */
	public static synchronized NtpTrustedTime getInstance(Context context) {
		if (instance == null) {
			instance = new NtpTrustedTime(context.getString(R.string.ntp_server),
					context.getResources().getInteger(R.integer.ntp_port),
					context.getResources().getInteger(R.integer.ntp_timeout));
		}
		return instance;
	}

	public boolean forceRefresh() {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(timeout);
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(server), port);
			info.computeDetails();
			// A null offset counts as zero, which leaves the device's own clock as the result.
			long offset = info.getOffset() == null ? 0 : info.getOffset();
			// The local clock is corrected by the measured offset: local 1000 with offset +250
			// gives 1250.
			cachedNtpTime = System.currentTimeMillis() + offset;
			// Captured right after the time, so later reads can add the uptime that has elapsed
			// since this moment.
			cachedNtpElapsedRealtime = SystemClock.elapsedRealtime();
			hasCache = true;
			return true;
		} catch (Exception e) {
			// Any failure, such as an unknown host or a timeout, returns false and leaves an
			// earlier cache in place.
			Log.d("NtpTrustedTime", "request failed: " + e.getMessage());
			return false;
		} finally {
			client.close();
		}
	}

	public boolean hasCache() {
		return hasCache;
	}

	public long currentTimeMillis() {
		if (!hasCache) {
			throw new IllegalStateException("Missing authoritative time source");
		}
		// Example: 1250 cached at uptime 5000, read at uptime 8000, gives 4250.
		return cachedNtpTime + (SystemClock.elapsedRealtime() - cachedNtpElapsedRealtime);
	}
}
