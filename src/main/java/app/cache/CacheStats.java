package app.cache;

import app.common.CommonUtils;

/**
 * Cache/download statistics
 */
public class CacheStats {
	private final long startTime = CommonUtils.getTimestamp();
	private long requests;
	private long totalTime;
	private long totalBytes;
	private long savedBytes;
	private long totalSize;
	private long cachedBytes;
	private long hitCount;
	private long missCount;
	private long maxTime;

	private long totalBytesKb() {
		return totalBytes / 1024L;
	}

	private long totalSizeKb() {
		return totalSize / 1024L;
	}

	/**
	 * increment request count and add specified time and totalSize
	 */
	public final void addRequest(long milliseconds, long totalSize, long size) {
		// The lock keeps the four totals consistent with each other for concurrent requests.
		synchronized (this) {
			requests++;
			totalTime += milliseconds;
			maxTime = Math.max(maxTime, milliseconds);
			this.totalSize += totalSize;
			totalBytes += size;
		}
	}

	/**
	 * Get cumulative time taken to download by app since start in ms
	 */
	public final long getTotalTime() {
		synchronized (this) {
			return (totalTime);
		}
	}

	/**
	 * Get the longest time one request took, in ms
	 */
	public final long getMaxTime() {
		synchronized (this) {
			return (maxTime);
		}
	}

	/**
	 * Get the bytes sent in requests since start
	 */
	public final long getBytesSent() {
		synchronized (this) {
			return (totalSize);
		}
	}

	/**
	 * Get the bytes received in replies since start
	 */
	public final long getBytesReceived() {
		synchronized (this) {
			return (totalBytes);
		}
	}

	/**
	 * Get number of cache hits
	 */
	public final long getHitCount() {
		synchronized (this) {
			return (hitCount);
		}
	}

	public final long getMissCount() {
		synchronized (this) {
			return (missCount);
		}
	}

	/**
	 * Get number of kilobytes saved
	 */
	public final long getSavedKb() {
		return (savedBytes / 1024L);
	}


	/**
	 * Get savings in percentage
	 */
	public final double getByteSavingsPercent() {
		// Kilobytes use integer division, so 3000 bytes count as 2 KB; with 10 KB total and 4 KB
		// cached the result is 60.0, and 0.0 when under 1 KB.
		return totalBytesKb() > 0L ? Math.round((double) ((totalBytesKb() - getCachedKb()) * 100L) / totalBytesKb()) : 0.0;
	}

	/**
	 * Get number of requests served by app since start
	 */
	public final long getRequests() {
		synchronized (this) {
			return (requests);
		}
	}

	/**
	 * Gets total running time
	 */
	public final long getUptime() {
		return (CommonUtils.getTimestamp() - startTime);
	}

	/**
	 * Get savings in percentage
	 */
	public final double getSizeSavingsPercent() {
		return totalSizeKb() > 0L ? Math.round((double) ((totalSizeKb() - getSavedKb()) * 100L) / totalSizeKb()) : 0.0;
	}

	/**
	 * Get number of kilobytes retrieved from cache since start
	 */
	public final long getCachedKb() {
		return (cachedBytes / 1024L);
  }
}
