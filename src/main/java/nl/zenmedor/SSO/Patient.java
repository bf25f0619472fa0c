/*
 * A Person whose role is always PATIENT. Of the identifier getters, only getBsn reads the
 * attribute map; the five others return empty whatever the map holds.
 */
package nl.zenmedor.SSO;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

public class Patient extends Person implements Serializable {
	private static final long serialVersionUID = 5667487871046521386L;

	public Patient(Map<String,String> info) {
		super(info);
	}

	@Override
	public Role getRole() {
		return Role.PATIENT;
	}

	@Override
	public Optional<String> getBsn() {
		// Optional.ofNullable gives empty both for a missing "bsn" key and for a key mapped to
		// null.
		return Optional.ofNullable(info.get("bsn"));
	}

	@Override
	public Optional<String> getPersAgb() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getOrgAgb() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getCareAgb() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getBig() {
		return Optional.empty();
	}

	@Override
	public Optional<String> getUzi() {
		return Optional.empty();
	}
}
