package com.cyreno.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional for the host: an MWActivity that also implements this hears ad clicks, events and ad data.
 */
public interface MWAdEvents {
	void adClick(String sourceName, String netName, String placement);

	void logAdEvent(String eventType, HashMap additionalParams);

	void logAdData(Map<String, Object> data);
}
