/*
 * Bidder tier that merges the adapters of an existing tier's backfill and sources into
 * otherSources, requests ads from them, and tracks the highest-priced ready ad in currentAdapter.
 * startRequests checks the session and daily caps, then calls requestOtherAdapters, which
 * refreshes or counts cached ads, calls preRequest on the rest, and handles one last-look adapter
 * after the loop. Adapters report back through requestSuccess and requestError. Each of these
 * updates currentAdapter and calls checkAllRequestProcessed, which notifies the controller once no
 * enabled adapter without postBidSet has a request in progress. otherActive guards the request
 * loop against re-entry and blocks removals from otherSources while the loop runs.
 */
package com.cyreno.advertising;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class MWAdNetBidderTier extends MWAdNetTier {

	/**
	 * Deduplicated union of backfill and source adapters, built in the constructor; null when the
	 * tier has neither.
	 */
	ArrayList<MWAdNetAdapter> otherSources;
	/**
	 * True while requestOtherAdapters runs; checkAllRequestProcessed returns early and
	 * removeAdapter leaves otherSources alone while it is set.
	 */
	boolean otherActive;
	/**
	 * Set once no request is pending; cleared when a preRequest starts without postBidSet, or when
	 * an ad is displayed.
	 */
	protected boolean requestsFinished;
	int requestCount;
	
	/**
	 * findOtherSources runs last, so otherSources reflects the backfill and sources lists as they
	 * stand after the superclass constructor.
	 */
	public MWAdNetBidderTier(MWAdNetTier tier) {
		super(tier.controller, tier.config);
		select = "B";
		requestCount = 0;
		findOtherSources();
	}
	
	/**
	 * Detaches every adapter from the given tier and clears its bidder flag; a tier with neither
	 * list is left unchanged.
	 */
	protected static void cleanupAdapters(MWAdNetTier tier) {
		if (tier.backfill != null) {
			for (MWAdNetAdapter a : tier.backfill) {
				a.bidder = false;
				a.removeTier(tier);
			}
		}
		if (tier.sources != null) {
			MWAdNetAdapter a;
			for (MWTierSource src : tier.sources) {
				a = src.adapter;
				a.bidder = false;
				a.removeTier(tier);
			}
		}
	}

	/**
	 * Appends the price of each enabled, ready adapter to the caller's list; an exception stops
	 * further additions without propagating.
	 */
	protected void loadPrices(ArrayList prices) {
		try {
			if (otherSources == null) {
				return;
			}
			if (otherSources.size() == 0) {
				return;
			}
			MWAdNetAdapter a;
			for (int i = 0; i < otherSources.size(); ++i) {
				a = otherSources.get(i);
				if (a.enabled && a.isAdReady()) {
					prices.add(Double.valueOf(a.getAdPrice()));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts from the current pick's price, so it switches only to a strictly higher ready
	 * adapter. Example: current 0.40 with ready sources at 0.40 and 0.55 selects the 0.55 one. A
	 * non-ready current pick is not discarded here, so callers reset currentAdapter to null first
	 * when it may be stale.
	 */
	protected void findHighestBidder(Boolean print) {
			 try {
				 double highPrice;
				 if (otherSources == null) {
					 return;
				 }
				 if (otherSources.size() == 0) {
					 return;
				 }
				 if (currentAdapter != null) {
					 highPrice = currentAdapter.getAdPrice();
				 } else {
					 highPrice = 0;
				 }
				MWAdNetAdapter ad;
				for (int i = 0; i < otherSources.size(); ++i) {
					ad = otherSources.get(i);
					if (!ad.enabled) {
						continue;
					}
					if (!ad.isAdReady()) {
						continue;
					}
					if (print) {
						Log.d("AC2","***Bid Info " + ad.getAdPrice()+" "+ad.sourceName);
					}
					if (ad.getAdPrice() > highPrice) {
						currentAdapter = ad;
						highPrice = ad.getAdPrice();
					}
				}
				if (currentAdapter != null) {
					log("price=" + highPrice + " highest bidder " + currentAdapter.sourceName);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * If the removed adapter was the current pick, the next best ready adapter is chosen.
	 */
	@Override
	protected void removeAdapter(MWAdNetAdapter adapter) {
		super.removeAdapter(adapter);
		if (currentAdapter == adapter) {
			currentAdapter = null;
			findHighestBidder(false);
		}
		//remove from other sources
		if (otherSources == null || otherSources.size() == 0) {
			return;
		}
		//remove prebid last look if needed
		if (adapter.postBidDelay != 0 && lastLookAdapter != null) {
			// If no post-bid adapter without last look remains in otherSources, the last-look
			// adapter's lastLook is reset and the reference is dropped.
			boolean found = false;
			for (int i = 0; i < otherSources.size(); ++i) {
				MWAdNetAdapter a = otherSources.get(i);
				if (a.postBidDelay != 0 && a.lastLook == 0) {
					found = true;
					break;
				}
			}
			if (!found) {
				lastLookAdapter.lastLook = 0;
				lastLookAdapter = null;
			}
		}
		try {
			// Removal is skipped while the request loop iterates otherSources, so that loop's
			// indices stay valid.
			if (!otherActive) {
				log(adapter.sourceName + " removed from bidder I");
				otherSources.remove(adapter);
			}
		} catch (Throwable e) {}
	}

	/**
	 * Example: backfill [A, B] and sources holding B and C give [A, B, C].
	 */
	private void findOtherSources() {
		otherSources = null;
		if (backfill != null) {
			for (MWAdNetAdapter a : backfill) {
				if (otherSources == null) {
					otherSources = new ArrayList<MWAdNetAdapter>();
				}
				if (!otherSources.contains(a)) {
					otherSources.add(a);
				}
			}
		}
		if (sources != null) {
			for (MWTierSource ts : sources) {
				if (otherSources == null) {
					otherSources = new ArrayList<MWAdNetAdapter>();
				}
				if (!otherSources.contains(ts.adapter)) {
					otherSources.add(ts.adapter);
				}
			}
		}
	}
	
	/**
	 * Re-picks the best bidder if the current one is missing or no longer ready; a price that is
	 * not positive is reported as 0.
	 */
	protected double getAdPrice() {
		if (currentAdapter == null || !currentAdapter.isAdReady()) {
			currentAdapter = null;
			findHighestBidder(false);
		}
		if (currentAdapter != null) {
			double price = currentAdapter.getAdPrice();
			if (price > 0) {
				return price;
			}
		}
		return 0;
	}

	/**
	 * Only the expiry of the current pick triggers a new search.
	 */
	public void adExpired(MWAdNetAdapter adapter) {
		log("Ad expired");
		if (currentAdapter == adapter) {
			currentAdapter = null;
			findHighestBidder(false);
		}
	}
	
	private void requestOtherAdapters() {
		if (otherActive) {
			log("requestOtherAdapters already active");
			return;
		}
		// Start time for the 2500 ms budget, which is checked after each adapter.
		long t = System.currentTimeMillis();
		otherActive = true;
		log("requestOtherAdapters");
		if (otherSources == null || otherSources.size() == 0) {
			otherActive = false;
			return;
		}
		// highest is the best ready price before new requests. Example: with highest 1.20, a
		// source without bidder support and a floor of 0.80 is skipped, while one with a floor of
		// 1.50 is requested.
		double highest = 0;
		findHighestBidder(false);
		if (currentAdapter != null) {
			highest = currentAdapter.getAdPrice();
		}
		int cnt = 0;
		int cached = 0;
		MWAdNetAdapter laAdapter = null;
		for (int i = 0; i < otherSources.size(); ++i) {
			MWAdNetAdapter source = otherSources.get(i);
			if (source.enabled) {
				// A ready adapter without last look is refreshed when refreshOpt is positive and
				// stops being the current pick; otherwise it counts as cached.
				if (source.isAdReady() && source.lastLook == 0) {
					if (source.refreshOpt > 0) {
						source.refresh();
						if (source == currentAdapter) {
							currentAdapter = null;
						}
					} else {
						++cached;
					}
				} else {
					if (!source.supportsBidder() && highest > source.priceFloor) {
						log("no request - high price:" + highest + " price floor:"+source.priceFloor  + " " + source.sourceName);
						continue;
					}
					try {
						// Last-look adapters are not requested here; the last one seen is kept in
						// laAdapter. If preRequest throws, the adapter is disabled.
						if (source.lastLook == 0) {
							++cnt;
							boolean start = source.preRequest(this);
							if (!source.postBidSet) {
								if (start) {
									requestsFinished = false;
								}
							}							
						} else {
							laAdapter = source;
						}
					} catch (Throwable e) {
						e.printStackTrace();
						source.enabled = false;
					}
				}
			}
			// Past 2500 ms the method returns at once, so the remaining adapters are not requested
			// and disabled ones are not pruned.
			if (System.currentTimeMillis() - t > 2500) {
				log("requestOtherAdapters time exceeded");
				log("requests on " + cnt + " of " + otherSources.size() + " ad sources, cached " + cached);
				otherActive = false;
				return;
			}
		}
		// The last-look adapter is handled only when postBidWaitCount is 0, after all others have
		// been requested.
		if (laAdapter != null && postBidWaitCount == 0) {
			if (laAdapter.isAdReady()) {
				if (laAdapter.refreshOpt > 0) {
					laAdapter.refresh();
					if (laAdapter == currentAdapter) {
						currentAdapter = null;
					}
				}
			} else {
				++cnt;
				try {
					laAdapter.preRequest(this);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		// Prunes the adapters disabled above; i-- after remove keeps the index on the element
		// shifted into the freed slot.
		int i = 0;
		try {
			while (i < otherSources.size()) {
				MWAdNetAdapter source = otherSources.get(i);
				if (source != null) {
					if (!source.enabled) {
						log(source.sourceName + " removed from bidder D");
						otherSources.remove(i--);
					}
				}
				++i;
			}
			findHighestBidder(false);	
		} catch (Throwable e) {
			
		}
		checkAllRequestProcessed(null);
		otherActive = false;
		log("requestOtherAdapters time=" + (System.currentTimeMillis() - t));
		log("requests on " + cnt + " of " + otherSources.size() + " ad sources, cached " + cached);
	}

	
	/**
	 * findHighestBidder never picks a ready adapter priced at 0, so the loop falls back to the
	 * last enabled ready source. A successful display clears the pick, records the time and count,
	 * and advances the controller's interstitial slot.
	 */
	@Override
	public boolean display() {
		boolean result = false;
		lastSourceDisplayed = null;
		try {
			if (currentAdapter == null || !currentAdapter.isAdReady()) {
				currentAdapter = null;
				findHighestBidder(false);
			}
			if (currentAdapter == null) {
				//try to find a cached ad
				if (otherSources != null) {
					for (MWAdNetAdapter source : otherSources) {
						if (source.enabled && source.isAdReady()) {
							currentAdapter = source;
						}
					}				
				}
			}
			if (currentAdapter != null) {
				result = currentAdapter.preDisplay(this);
				if (result) {
					lastAdTime = SystemClock.uptimeMillis();
					lastSourceDisplayed = currentAdapter;
					if (result || !requestInProgress) {
						currentAdapter = null;
					}
					requestsFinished = false;
					++displays;
					// Daily displays are updated only when a daily cap is set.
					if (dailyCap > 0) {
						updateDailyDisplays();
					}
					controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}	

	/**
	 * Example: sessionCap 3 with 3 displays refuses; dailyCap 10 with 4 session displays and 6
	 * saved refuses. Returns true even when no adapter ends up being requested.
	 */
	public boolean startRequests() {
		log("startRequests");
		if (sessionCap > 0) {
			if (displays >= sessionCap) {
				return false;
			}
		}
		if (dailyCap > 0) {
			if (displays+savedDailyDisplays >= dailyCap) {
				return false;
			}
		}
		++requestCount;
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true;
		try {
			requestOtherAdapters();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Clears the failed adapter as the pick without searching for a new one; getAdPrice or display
	 * searches later.
	 */
	@Override 
	protected void requestError(MWAdNetAdapter adapter) {
		try {
			log("requestError source=" + adapter.sourceName);
			requestInProgress = false;
			if (currentAdapter == adapter) {
				currentAdapter = null;
			}
			checkAllRequestProcessed(adapter);
		} catch (Throwable e) {
			
		}
	}
	
	/**
	 * A report from an adapter with a positive postBidDelay does not trigger the check. An
	 * exception, including one from a null otherSources, is logged and leaves requestsFinished
	 * unchanged.
	 */
	void checkAllRequestProcessed(MWAdNetAdapter a) {
		try {
			if (otherActive) return;
			if (a != null) {
				if (a.postBidDelay > 0) return;
			}
			for (int i=0;i<otherSources.size();++i) {
				MWAdNetAdapter src = otherSources.get(i);
				if (src != null) {
					if (src.enabled) {
						if (src.requestInProgress) {
							if (!src.postBidSet) {
								return;
							}
						}
					}
				}
			}
			requestsFinished = true;
			controller.bidderRequestsFinished();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only when the controller enables it and there are at least three sources; second is the
	 * reporting adapter's getHighest(true) value. Any other MWX2 adapter whose ad is ready and
	 * refreshable, not refreshing or just displayed, and priced above 0 but below second has its
	 * cache expired. The controller's fastAd is also expired if it is ready and priced below
	 * second. Example: second 0.80 expires a 0.50 ad and keeps a 0.90 one.
	 */
	void attemptMWXCacheReduction(MWAdNetAdapter adapter) {
		try {
			if (!controller.mwxReduceCache) {
				return;
			}
			if (otherSources == null || otherSources.size() < 3) {
				return;
			}
			MWAdNetAdapter ad;
			double second = adapter.getHighest(true);
			if (second <= 0) {
				return;
			}
			for (int i=0;i<otherSources.size();++i) {
				ad = otherSources.get(i);
				if (ad == adapter) {
					continue;
				}
				if (!ad.netName.equals("MWX2")) {
					continue;
				}
				if (ad.isAdReady()) {
					if (ad.refreshOpt <= 0) {
						continue;
					}
					if (ad.refreshing || ad.justDisplayed) {
						continue;
					}
					double price = ad.getAdPrice();
					if (price <= 0 || price >= second) {
						continue;
					}
					log("expiring ad cache price=" + price + " second=" + second);
					ad.expireCachedAd();
				}
			}
			if (controller.fastAd != null) {
				if (controller.fastAd.isAdReady()) {
					if (controller.fastAd.getAdPrice() < second) {
						controller.fastAd.expireCachedAd();
					}
				}
			}
		} catch (Throwable e) {
			controller.logCriticalError("exception in attemptMWXCacheReduction", e);
		}
	}
	
	
	/**
	 * The reporting adapter becomes the pick only with a strictly higher price, so ties keep the
	 * earlier adapter; cache reduction runs after the completion check.
	 */
	@Override
	void requestSuccess(MWAdNetAdapter adapter) {
		try {
			double price = adapter.getAdPrice();
			log("requestSuccess source=" + adapter.sourceName + " price=" + price);
			if (currentAdapter == null) {
				findHighestBidder(false);
			}
			if (currentAdapter == null) {
				log("Source " + adapter.sourceName + " new high bidder");
				currentAdapter = adapter;
			} else {
				if (price > currentAdapter.getAdPrice()) {
						log("Source " + adapter.sourceName + " new high bidder");
						currentAdapter = adapter;
				}
			}
			requestInProgress = false;
			checkAllRequestProcessed(adapter);
			attemptMWXCacheReduction(adapter);
		} catch (Throwable e) {
			
		}
	}

}
