package com.cyreno.advertising;

/**
 * A source in a tier's weighted list; weightLimit is the running total of the weights up to this one.
 */
public class MWTierSource {
	protected MWAdNetAdapter adapter;
	protected int weight;
	protected int weightLimit;

	public MWTierSource(MWAdNetAdapter adapter, int weight, int weightLimit) {
		this.adapter = adapter;
		this.weight = weight;
		this.weightLimit = weightLimit;
	}
}
