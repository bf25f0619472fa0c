/*
 * Wraps a map of string attributes describing a person and reads them under fixed keys, returning
 * each value as an Optional. Subclasses decide the role and which identifiers they expose. The map
 * is copied once at construction and is not changed afterwards.
 */
package nl.zenmedor.SSO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class Person implements Serializable {
	private static final long serialVersionUID = 4466997185732632397L;
	public enum Gender {M, V};

	protected final Map<String,String> info;

	public Person(Map<String,String> info) {
		// The HashMap copy means later changes to the caller's map do not show here; a null map
		// throws NullPointerException.
		this.info = new HashMap<String, String>(info);
	}

	public boolean isEmpty() {
		return info.isEmpty();
	}

	abstract public Role getRole();

	abstract public Optional<String> getBsn();

	public Optional<String> getInitials() {
		return Optional.ofNullable(info.get("initials"));
	}

	public Optional<String> getGivenName() {
		return Optional.ofNullable(info.get("givenName"));
	}

	public Optional<String> getFamilyNamePrefix() {
		return Optional.ofNullable(info.get("familyNamePrefix"));
	}

	public Optional<String> getFamilyName() {
		return Optional.ofNullable(info.get("familyName"));
	}

	/**
	 * Only the exact, case-sensitive values "M" and "V" count. "m", an empty string, a missing key
	 * or any other value all give empty.
	 */
	public Optional<Gender> getGender() {
		String gender = info.get("gender");
		if ("M".equals(gender)) {
			return Optional.of(Gender.M);
		}
		else  if ("V".equals(gender)) {
			return Optional.of(Gender.V);
		}
		else {
			return Optional.empty();
		}
	}

	public Optional<String> getBirthdate() {
		return Optional.ofNullable(info.get("birthdate"));
	}

	abstract public Optional<String> getPersAgb();
	abstract public Optional<String> getOrgAgb();
	abstract public Optional<String> getCareAgb();

	abstract public Optional<String> getBig();
	abstract public Optional<String> getUzi();

	/**
	 * There is no separator before "info=", so a Patient built from an empty map prints
	 * "nl.zenmedor.SSO.Patientinfo={}".
	 */
	public String toString() {
		return this.getClass().getName() + "info=" + info.toString();
	}
}
