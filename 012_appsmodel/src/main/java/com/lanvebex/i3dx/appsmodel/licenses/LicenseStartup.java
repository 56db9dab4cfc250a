/*
 * Gives startup licenses an identity built from one key string of uid, licensed flag, groups and
 * online instance, which hashCode, equals and toString all use, so the casual, recyclable and
 * restricted values never affect equality.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import java.util.Objects;

public class LicenseStartup  extends License {

	public LicenseStartup(String uid, String onlineinstance, int casual, boolean recyclable, boolean licensed,
			boolean restricted, String groups) {
		super(uid, onlineinstance, casual, recyclable, licensed, restricted, groups);
	}

	private String getNewHashcode() {
		// For uid ABC, licensed false, groups g1 and an empty online instance the key is
		// ABC:false:g1, while a licensed ABC with nothing else is just ABC.
		return uid + (licensed ? "" : ":false") + (groups.isEmpty() ? "" : ":"+groups) + (onlineinstance.isEmpty() ? "" : ":"+onlineinstance);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 61 * hash + Objects.hashCode(this.getNewHashcode());
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final LicenseStartup other = (LicenseStartup) obj;
		return Objects.equals(this.getNewHashcode(), other.getNewHashcode());
	}

	@Override
	public String toString() {
		return "LicenseStartup{" + "uid=" + uid + ", onlineinstance=" + onlineinstance + ", trigram=" + trigram + ", casual=" + casual + ", recyclable=" + recyclable + ", licensed=" + licensed + ", restricted=" + restricted + ", product=" + product + ", groups=" + groups + "} -> hashCode = " + this.getNewHashcode();
	}
	
}
