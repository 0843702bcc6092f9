/*
 * Immutable pair of the answered query's id and its position count, with value equality over both
 * fields.
 */
package com.beltavio.db.query;

/**
 * The answer to a LatLonTimePositionQuery2d: its id and the number of matching positions, negative
 * when not all of them will be sent; its wire form is LatLonTimePositionResponseEnvelope.
 */
public class LatLonTimePositionResponse {

	private final int queryId;
	private final int positionsInResult;

	public LatLonTimePositionResponse(int queryId, int positionsInResult) {
		this.queryId = queryId;
		this.positionsInResult = positionsInResult;
	}

	public int getQueryId() {
		return queryId;
	}

	public int getPositionsInResult() {
		return positionsInResult;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LatLonTimePositionResponse && ((LatLonTimePositionResponse) obj).queryId == queryId
				&& ((LatLonTimePositionResponse) obj).positionsInResult == positionsInResult;
	}

	@Override
	public int hashCode() {
		// Example: query 7 with 42 positions hashes to 31 * 7 + 42 = 259; the arithmetic wraps on
		// int overflow.
		return 31 * queryId + positionsInResult;
	}

	@Override
	public String toString() {
		return "response to query " + queryId + ": " + positionsInResult + " positions";
	}
}
