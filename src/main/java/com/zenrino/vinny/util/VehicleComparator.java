package com.zenrino.vinny.util;

import com.zenrino.vinny.model.Vehicle;

import java.util.Comparator;

//sorts self-owned vehicles first
public class VehicleComparator implements Comparator<Vehicle> {

	@Override
	public int compare(Vehicle lhs, Vehicle rhs) {

		boolean aso = lhs.isSelfOwned();
		boolean bso = rhs.isSelfOwned();

		// Self-owned vehicles sort first. Vehicles with the same ownership compare equal, so a
		// stable sort keeps their order.
		return aso == bso ? 0 : aso ? -1 : 1;

	}

}
