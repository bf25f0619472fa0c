-- Persons: caregiver zvl1 (Julian 2451545), patients pat1 (2451546) and pat2 (2451547)
INSERT INTO prs_persoon (prs_persoon_nr, prs_init, ref_prs_type, bsn_hash, prs_naam, prs_voorletters, prs_geslacht, prs_geb_dat, prs_instelling, prs_sso) VALUES
  (DATE '2000-01-01', 'zvl1', 'Zorgverlener', CRYPTWRAPPER.HASH('111222333'), 'Arts', 'A', 'M', NULL, 'leiden', 'ZP42'),
  (DATE '2000-01-02', 'pat1', 'Patient', CRYPTWRAPPER.HASH('123456782'), 'Jansen', 'J', 'M', DATE '1970-05-06', NULL, NULL),
  (DATE '2000-01-03', 'pat2', 'Patient', CRYPTWRAPPER.HASH('987654321'), 'Pietersen', 'P', 'V', DATE '1980-01-01', NULL, NULL);
INSERT INTO prs_sso_config VALUES
  (DATE '2000-01-01', 'Z1', 'ip'), (DATE '2000-01-01', 'sub-1', 'openid'), (DATE '2000-01-01', 'saml-zvl', 'samlstandard'),
  (DATE '2000-01-01', 'zpr-7', 'siamzpr'), (DATE '2000-01-02', 'zpr-9', 'siamzpr');
INSERT INTO acl_zvl_patient VALUES (DATE '2000-01-01', DATE '2000-01-02');
