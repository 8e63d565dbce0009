/*
 * Orders vehicles by their self-owned flag alone.
 */
package com.zenrino.vinny.util;

import com.zenrino.vinny.model.Vehicle;

import java.util.Comparator;

//sorts self-owned vehicles first
public class VehicleComparator implements Comparator<Vehicle> {

	@Override
	public int compare(Vehicle lhs, Vehicle rhs) {

		boolean lhsSelfOwned = lhs.isSelfOwned();
		boolean rhsSelfOwned = rhs.isSelfOwned();

		// Equal flags return 0, so a stable sort keeps their prior order.
		return lhsSelfOwned == rhsSelfOwned ? 0 : lhsSelfOwned ? -1 : 1;

	}

}
