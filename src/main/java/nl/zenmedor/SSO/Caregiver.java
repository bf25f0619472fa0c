/*
 * Person with the CAREGIVER role whose identifiers come from the info map given to the Person
 * constructor; each getter returns the value under a fixed key wrapped in an Optional, empty when
 * the key is absent or null, and the BSN is always empty.
 */
package nl.zenmedor.SSO;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

public class Caregiver extends Person implements Serializable {
	
	public Caregiver(Map<String, String> info) {
		super(info);
	}

	private static final long serialVersionUID = 7796605336169231068L;

	@Override
	public Role getRole() {
		return Role.CAREGIVER;
	}

	@Override
	public Optional<String> getBsn() {
		return Optional.empty();
	}
	
	@Override
	public Optional<String> getPersAgb() {
		return Optional.ofNullable(info.get("persAgb"));
	}

	@Override
	public Optional<String> getOrgAgb() {
		return Optional.ofNullable(info.get("orgAgb"));
	}

	@Override
	public Optional<String> getCareAgb() {
		return Optional.ofNullable(info.get("careAgb"));
	}

	@Override
	public Optional<String> getBig() {
		return Optional.ofNullable(info.get("big"));
	}

	@Override
	public Optional<String> getUzi() {
		return Optional.ofNullable(info.get("uzi"));
	

	}

}
