/*
 * Holds the parameters of one region-and-time position query: two corner coordinates, a start and
 * end time, a maximum count, a selection strategy, and a set of flags kept as bits of a
 * BigInteger. The nested enums map each flag to its bit index and each strategy to the small
 * number it is sent as, and fromValue turns that number back into a strategy. Everything but the
 * id can be changed through setters. equals and hashCode cover all fields, so two queries are
 * equal only when every parameter matches.
 */
package com.beltavio.db.query;

import at.ixdavan.bauinf.utils.Coordinate;

import java.math.BigInteger;
import java.util.Date;
import java.util.Objects;

/**
 * A query for the positions inside a latitude/longitude region and a time range; its wire form
 * is LatLonTimePositionQuery2dEnvelope.
 */
public class LatLonTimePositionQuery2d {

	/** Upper bound on the positions that one query is answered with. */
	public static final int CONFIGURED_MAX_POSITIONS_LIMIT = 1000;

	/** Flags of a query, each the number of its bit in the flags. */
	public enum Flag {
		/** the positions follow the response with their count */
		WITH_RESPONSE_DATA(0),
		/** no positions are sent when not all of them can be */
		DO_NOT_CUT(1);

		/**
		 * Index of the bit in the flags value, not a mask: bit 1 stands for the value 2.
		 */
		private final int bit;

		Flag(int bit) {
			this.bit = bit;
		}

		public int getBit() {
			return bit;
		}
	}

	/** Which positions match; sent as one unsigned byte. */
	public enum SelectionStrategy {
		ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST((short) 0),
		MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST((short) 1);

		private final short value;

		SelectionStrategy(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}

		/**
		 * Linear search over the constants; any value other than 0 or 1 throws
		 * IllegalArgumentException.
		 */
		public static SelectionStrategy fromValue(int value) {
			for (SelectionStrategy s : values()) {
				if (s.value == value) {
					return s;
				}
			}
			throw new IllegalArgumentException("unknown selection strategy: " + value);
		}
	}

	/**
	 * The only field fixed at construction; the answering LatLonTimePositionResponse carries the
	 * same id, as with query 7 and response (7, 42).
	 */
	private final int queryId;
	private Coordinate minLatLon;
	private Coordinate maxLatLon;
	private Date startTime;
	private Date endTime;
	private int maxPositions;
	/**
	 * Without a setter call, the query selects every matching position.
	 */
	private SelectionStrategy selectionStrategy = SelectionStrategy.ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST;
	/**
	 * Zero means no flag is set; a BigInteger leaves room for bits beyond those of an int or long.
	 */
	private BigInteger flags = BigInteger.ZERO;

	public LatLonTimePositionQuery2d(int queryId) {
		this.queryId = queryId;
	}

	public int getQueryId() {
		return queryId;
	}

	public Coordinate getMinLatLon() {
		return minLatLon;
	}

	public void setMinLatLon(Coordinate minLatLon) {
		this.minLatLon = minLatLon;
	}

	public Coordinate getMaxLatLon() {
		return maxLatLon;
	}

	public void setMaxLatLon(Coordinate maxLatLon) {
		this.maxLatLon = maxLatLon;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/** A value of zero or less means no limit from the query. */
	public int getMaxPositions() {
		return maxPositions;
	}

	public void setMaxPositions(int maxPositions) {
		this.maxPositions = maxPositions;
	}

	public SelectionStrategy getSelectionStrategy() {
		return selectionStrategy;
	}

	public void setSelectionStrategy(SelectionStrategy selectionStrategy) {
		this.selectionStrategy = selectionStrategy;
	}

	public BigInteger getFlags() {
		return flags;
	}

	/**
	 * Replaces all flags at once; after passing null, isSet throws a NullPointerException.
	 */
	public void setFlags(BigInteger flags) {
		this.flags = flags;
	}

	public boolean isSet(Flag flag) {
		// Example: flags 3 (binary 11) has bits 0 and 1 set, so both WITH_RESPONSE_DATA and
		// DO_NOT_CUT are set; flags 2 sets only DO_NOT_CUT.
		return flags.testBit(flag.getBit());
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false; instances of subclasses can
		// compare equal to this class.
		if (!(obj instanceof LatLonTimePositionQuery2d)) {
			return false;
		}
		LatLonTimePositionQuery2d o = (LatLonTimePositionQuery2d) obj;
		return queryId == o.queryId && maxPositions == o.maxPositions && Objects.equals(minLatLon, o.minLatLon)
				&& Objects.equals(maxLatLon, o.maxLatLon) && Objects.equals(startTime, o.startTime)
				&& Objects.equals(endTime, o.endTime) && selectionStrategy == o.selectionStrategy && Objects.equals(flags, o.flags);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal queries get equal hash codes.
		return Objects.hash(queryId, minLatLon, maxLatLon, startTime, endTime, maxPositions, selectionStrategy, flags);
	}

	@Override
	public String toString() {
		return "query " + queryId + ": " + minLatLon + " - " + maxLatLon + ", " + startTime + " - " + endTime + ", max "
				+ maxPositions + ", " + selectionStrategy + ", flags " + flags;
	}
}
