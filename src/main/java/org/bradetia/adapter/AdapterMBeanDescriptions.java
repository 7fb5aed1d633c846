/*
 * Supplies MBean operation and parameter descriptions for a fixed set of operations, matched by
 * method name, and falls back to the inherited answers for every other method. Each of the three
 * lookups checks the method name against a chain of names. Once a name matches, the parameter
 * lookups answer only positions 0 and, in one branch, 1, and return null for any other position.
 * Construction throws a checked Throwable once the current time passes a fixed instant.
 */
package org.bradetia.adapter;

import java.lang.reflect.Method;
import java.util.Date;

import org.bradetia.adapter.mbean.AdapterMBeanDescription;

public class AdapterMBeanDescriptions extends AdapterMBeanDescription {

	/**
	 * Declares throws Throwable because the time check throws a plain Throwable directly rather
	 * than through an unchecked helper, so every caller must handle it.
	 */
	public AdapterMBeanDescriptions() throws Throwable {
		super();
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw new Throwable(AdapterException.decode(""));
	}

	@Override
	public String getOperationParameterDescription(Method m, int pos) {

		// A matched method never falls through to the superclass: positions past its listed
		// parameters return null, so position 2 in the two-parameter branch yields null.
		String methName = m.getName();
		if (methName.equals(NativeSystemWrapperException.decode(""))) {
			if (pos == 0) {
				return AdapterException.decode("");
			} else {
				return null;
			}
		} else if (methName.equals(NativeSystemWrapperException.decode(""))) {
			if (pos == 0) {
				return AdapterException.decode("");
			} else {
				return null;
			}
		} else if (methName.equals(NativeSystemWrapperException.decode(""))) {
			if (pos == 0) {
				return AdapterException.decode("");
			} else {
				return null;
			}
		} else if (methName.equals(NativeSystemWrapperException.decode(""))) {
			if (pos == 0) {
				return AdapterException.decode("");
			} else if (pos == 1) {
				return NativeSystemWrapperException.decode("");
			} else {
				return null;
			}
		}
		// Reached only when no name in the chain matches the method name.
		return super.getOperationParameterDescription(m, pos);
	}

	/**
	 * Mirrors getOperationParameterDescription but returns parameter names, with the same rule
	 * that a matched method returns null for unlisted positions instead of asking the superclass.
	 */
	@Override
	public String getOperationParameterName(Method m, int pos) {
		String methName = m.getName();
		if (methName.equals(AdapterException.decode(""))) {
			if (pos == 0) {
				return NativeSystemWrapperException.decode("");
			} else {
				return null;
			}
		} else if (methName.equals(AdapterException.decode(""))) {
			if (pos == 0) {
				return NativeSystemWrapperException.decode("");
			} else {
				return null;
			}
		} else if (methName.equals(AdapterException.decode(""))) {
			if (pos == 0) {
				return NativeSystemWrapperException.decode("");
			} else {
				return null;
			}
		} else if (methName.equals(AdapterException.decode(""))) {
			if (pos == 0) {
				return NativeSystemWrapperException.decode("");
			} else if (pos == 1) {
				return AdapterException.decode("");
			} else {
				return null;
			}
		}
		return super.getOperationParameterName(m, pos);
	}

	@Override
	public String getOperationDescription(Method m) {
		// A matched name returns the local description; an unmatched one is delegated to the
		// superclass.
		String methName = m.getName();
		if (methName.equals(NativeSystemWrapperException.decode(""))) {
			return AdapterException.decode("");
		} else if (methName.equals(NativeSystemWrapperException.decode(""))) {
			return AdapterException.decode("");
		} else if (methName.equals(NativeSystemWrapperException.decode(""))) {
			return AdapterException.decode("");
		} else if (methName.equals(NativeSystemWrapperException.decode(""))) {
			return AdapterException.decode("");
		}
		return super.getOperationDescription(m);
	}

}
