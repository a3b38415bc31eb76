/*
 * Keeps user scan filters for beacons in one map from rule category to a per-category map, and
 * checks scanned beacons against those filters. The add methods normalise identifiers and write
 * into the category maps, either through createScanRule or through the nested uuid, major and
 * minor builders. Each returns a ScanRule handle that removeRule later uses to find and delete the
 * same entry. isAllowedBeacon reads the maps through the category getters: RSSI and range bounds
 * first, then identifier matches per beacon type, then temperature and beacon-type inclusion.
 * isStillAllowedBeacon applies that check to a beacon and its associated beacons, dropping those
 * that fail.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.util.Log;

import com.bratavio.beeks.sdk.constants.BeaconRestriction;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScanRuleManager {

  private static String TAG = ScanRuleManager.class.getSimpleName();
  /**
   * The outer key is the rule category. The inner map holds either a BeaconRestriction bound
   * mapped to an Integer, Float or Range, a BeaconType or normalised identifier mapped to
   * INCLUSIVE or EXCLUSIVE, or a uuid mapped to nested major and minor maps. A category is absent
   * until its first rule or setter call, so every reader must handle null.
   */
  private ConcurrentHashMap< ScanRule.Category, ConcurrentHashMap<Object, Object>> mScanRules = new ConcurrentHashMap<>();

  public ScanRuleManager() {
    mScanRules = new ConcurrentHashMap<>();
  }

  /**
   * Returns the live map, not a copy, so a caller's edits change the rules. After purgeRules, a
   * reference taken here points at the discarded map.
   */
  public ConcurrentHashMap< ScanRule.Category, ConcurrentHashMap<Object, Object>> getAllCurrentRules() {
    return mScanRules;
  }

  /**
   * Swaps in a new empty map rather than clearing the old one, so maps already handed out stay
   * populated but are no longer consulted.
   */
  public void purgeRules() {
    mScanRules = new ConcurrentHashMap<>();
  }

  /**
   * Casts without a check, so anything but a ScanRule throws ClassCastException.
   */
  public boolean removeRule(Object object) {
    return removeRule((ScanRule) object);
  }

  /**
   * Returns true only when an entry was found and removed; a category never added, or a key not
   * present, gives false. For IBEACON_UUID the key is cast to the uuid rule map, so it must be the
   * map an add method returned.
   */
  public boolean removeRule(ScanRule scanRule) {
    if(mScanRules.containsKey(scanRule.getCategory())) {
      ConcurrentHashMap<Object, Object> map = mScanRules.get((scanRule.getCategory()));
      // RANGE holds three kinds of keys: BeaconRestriction bounds, ScanRule keys, and uuid entries
      // whose ScanRule key is the rule map built in createScanRuleUuid. Only such a rule map is
      // removed as a uuid rule.
      if(scanRule.getCategory() == ScanRule.Category.IBEACON_UUID || (scanRule.getCategory() == ScanRule.Category.RANGE && scanRule.getKey() instanceof ConcurrentHashMap)) {
        return removeUuidRule(map, (ConcurrentHashMap<Object, Object>) scanRule.getKey());
      } else {
        if(map.containsKey(scanRule.getKey())) {
          return removeRule(map, scanRule);
        }
      }
    }
    return false;
  }

  /**
   * Removes unconditionally and reports true, because the caller has already checked that the key
   * is present.
   */
  private boolean removeRule(ConcurrentHashMap<Object, Object> map, ScanRule scanRule) {
    map.remove(scanRule.getKey());
    return true;
  }

  /**
   * Reads the ruleMap built by createScanRuleUuid; an absent major or minor becomes "all", the
   * same key the builders store for a null level. A rule with no major drops the whole uuid entry,
   * including any major or minor rules added under it. Otherwise only the minor entry goes and
   * emptied levels are pruned upward: with minors 1 and 2 under major 5, removing 1 leaves 5
   * holding 2, and removing 2 then empties 5 and, if nothing else remains, the uuid entry.
   */
  private boolean removeUuidRule(ConcurrentHashMap<Object, Object> map, ConcurrentHashMap<Object, Object> ruleMap) {
    Object minor = ruleMap.containsKey("minor") ? ruleMap.get("minor") : "all";
    Object major = ruleMap.containsKey("major") ? ruleMap.get("major") : "all";
    Object uuid = ruleMap.get("uuid");

    ConcurrentHashMap<Object, Object> uuidMap = (ConcurrentHashMap<Object, Object>) map.get(uuid);
    if(major.equals("all")) {
      return map.remove(uuid) != null;
    } else {
      // A uuid or major never stored gives a null map here, and the method returns false.
      ConcurrentHashMap<Object, Object> majorMap = uuidMap == null ? null : (ConcurrentHashMap<Object, Object>) uuidMap.get(major);
      if (majorMap != null && majorMap.containsKey(minor)) {
        majorMap.remove(minor);
        if(majorMap.isEmpty()) {
          uuidMap.remove(major);
          if(uuidMap.isEmpty()) {
            map.remove(uuid);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the value under the key in the category map, creating that map on first use. A second
   * rule with the same key overwrites the first, so an INCLUSIVE then an EXCLUSIVE rule for one
   * beacon type leaves only EXCLUSIVE. The returned ScanRule holds just category and key, which is
   * all removeRule needs.
   */
  private ScanRule createScanRule(ScanRule.Category category, Object key, Object value) {
    if(mScanRules.containsKey(category)) {
      mScanRules.get(category).put(key,value);
    } else {
      ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<>();
      map.put(key,value);
      mScanRules.put(category,map);
    }
    return new ScanRule(category, key);
  }

  /**
   * The value "all" marks a uuid rule that accepts the beacon at any range; isAllowedIBeaconUuid
   * returns true for it.
   */
  private ScanRule createScanRuleUuidSimple(String uuidString, Integer major, Integer minor) {
    return createScanRuleUuid(ScanRule.Category.IBEACON_UUID,uuidString, major, minor, "all");

  }

  /**
   * Stores the Range as the value under the RANGE category, so a match also requires the beacon's
   * range to equal it.
   */
  private ScanRule createScanRuleUuidRange(String uuidString, Integer major, Integer minor, Range range) {
    return createScanRuleUuid(ScanRule.Category.RANGE,uuidString, major, minor, range);
  }

  private ScanRule createScanRuleUuid(ScanRule.Category category, String uuidString, Integer major, Integer minor, Object object) {
    // Strips dashes and lowercases, so "AB-CD" and "abcd" land on the same key.
    // getAllowedIBeaconUuid looks up getUuid() unchanged, so it matches only a uuid already in
    // this form.
    uuidString = uuidString.replace("-","").toLowerCase();
    // Reuses the category map when it exists, so the uuid tree is merged with what is stored,
    // including RANGE bound entries.
    ConcurrentHashMap<Object, Object> map = mScanRules.containsKey(category) ? mScanRules.get(category) : new ConcurrentHashMap<Object, Object>();
    mScanRules.put(category, addUuidToMap(map,uuidString,major,minor,object));
    ConcurrentHashMap<Object, Object> ruleMap = new ConcurrentHashMap<Object, Object>();
    ruleMap.put("uuid", uuidString);
    if(major != null) ruleMap.put("major", major);
    if(minor != null) ruleMap.put("minor", minor);
    // The key is a fresh map holding "uuid", plus "major" and "minor" only when given.
    // removeUuidRule reads exactly these entries, and removeRule recognises a RANGE uuid rule by
    // this key being a ConcurrentHashMap.
    return new ScanRule(category, ruleMap);
  }

  /**
   * Merges into an existing uuid entry, so rules with different majors under one uuid coexist.
   */
  private ConcurrentHashMap<Object, Object> addUuidToMap(ConcurrentHashMap<Object, Object> map, String uuidString, Integer major, Integer minor, Object object) {
    ConcurrentHashMap<Object, Object> uuidMap = map.containsKey(uuidString) ? (ConcurrentHashMap<Object, Object>)map.get(uuidString) : new ConcurrentHashMap<Object, Object>();
    map.put(uuidString, addMajorToMap(uuidMap, major,minor,object));
    return map;
  }

  private ConcurrentHashMap<Object, Object> addMajorToMap(ConcurrentHashMap<Object, Object> uuidMap, Integer major, Integer minor, Object object) {
    // A null major stores the value directly under "all" at the uuid level. Lookups check that key
    // before any major, so a uuid-wide rule takes precedence over major or minor rules for the
    // same uuid.
    if(major == null) {
      uuidMap.put("all", object);
    } else {
      ConcurrentHashMap<Object, Object> majorMap = uuidMap.containsKey( major) ? (ConcurrentHashMap<Object, Object>) uuidMap.get(major) : new ConcurrentHashMap<Object, Object>();
      uuidMap.put(major, addMinorToMap(majorMap, minor, object));
    }
    return uuidMap;
  }

  /**
   * A null minor stores the value under "all" in the major map, meaning every minor of that major.
   * A given minor overwrites an earlier rule for the same minor.
   */
  private ConcurrentHashMap<Object, Object> addMinorToMap(ConcurrentHashMap<Object, Object> majorMap, Integer minor, Object object) {
    if(minor == null) {
      majorMap.put("all", object);
    } else {
      majorMap.put(minor,object);
    }
    return majorMap;
  }

  /** Add a given scan type to the list of included beacon types for scanning */
  public ScanRule addRuleToIncludeScanByType(BeaconType beaconType) {
    // The beacon type is the key, so at most one restriction per type is kept.
    return createScanRule(ScanRule.Category.BEACON_TYPE, beaconType, BeaconRestriction.INCLUSIVE);
  }

  /** Add a given scan type to the list of excluded beacon types for scanning */
  public ScanRule addRuleToExcludeScanByType(BeaconType beaconType) {
    return createScanRule(ScanRule.Category.BEACON_TYPE, beaconType, BeaconRestriction.EXCLUSIVE);
  }

  /**
   * RSSI rules are keyed by the comparison, so each of the three comparisons holds one value and
   * re-adding replaces it.
   */
  public ScanRule addRuleRestrictingRssiToLesserThan(Integer rssi) {
    return createScanRule(ScanRule.Category.RSSI, BeaconRestriction.LESS_THAN, rssi);
  }

  public ScanRule addRuleRestrictingRssiToGreaterThan(Integer rssi) {
    return createScanRule(ScanRule.Category.RSSI, BeaconRestriction.GREATER_THAN, rssi);
  }

  public ScanRule addRuleRestrictingRssiToEqual(Integer rssi) {
    return createScanRule(ScanRule.Category.RSSI, BeaconRestriction.EQUAL_TO, rssi);
  }

  /**
   * Lowercased here and again at match time in isAllowedEddystoneUrlBeacon, so URL matching
   * ignores case.
   */
  public ScanRule addRuleRestrictionToIncludeUrl(String url) {
    return createScanRule(ScanRule.Category.EDDYSTONE_URL, url.toLowerCase(), BeaconRestriction.INCLUSIVE);
  }

  /**
   * Lowercased to match the lookup in isAllowedSBeacon.
   */
  public ScanRule addRuleRestrictionToIncludeSID(String sid) {
    return createScanRule(ScanRule.Category.SID, sid.toLowerCase(), BeaconRestriction.INCLUSIVE);
  }

  /**
   * With no major and no minor, the rule is stored as the uuid-wide "all" entry and accepts every
   * major and minor of that uuid.
   */
  public ScanRule addRuleRestrictionToIncludeIBeaconUuid(String uuidString) {
    return createScanRuleUuidSimple(uuidString, null, null);
  }

  public ScanRule addRuleRestrictionToIncludeIBeaconUuidAndRange(String uuidString, Range range) {
    return createScanRuleUuidRange(uuidString, null, null, range);
  }

  /**
   * The int major is boxed and never null here, so the rule lands in a major map; minor stays null
   * and becomes that map's "all" entry.
   */
  public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajor(String uuidString, int major) {
    return createScanRuleUuidSimple(uuidString, major, null);
  }

  public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndRange(String uuidString, int major, Range range) {
    return createScanRuleUuidRange(uuidString, major, null, range);
  }

  public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinor(String uuidString, int major, int minor) {
    return createScanRuleUuidSimple(uuidString, major, minor);
  }

  public ScanRule addRuleRestrictionToIncludeIBeaconUuidWithMajorAndMinorAndRange(String uuidString, int major, int minor, Range range) {
    return createScanRuleUuidRange(uuidString, major, minor, range);
  }

  public ScanRule addRuleRestrictionToIncludeEddystoneUid(String uid) {
    // Applies the same dash stripping and lowercasing that isAllowedEddystoneUidBeacon applies to
    // the beacon's UID.
    return createScanRule(ScanRule.Category.EDDYSTONE_UID, uid.replace("-","").toLowerCase(), BeaconRestriction.INCLUSIVE);
  }

  // Temperature Rules
  public ScanRule addRuleRestrictingTemperatureToLessThan(Float temperatureValue) {
    // Keyed by comparison like the RSSI rules; isAllowedTemperature accepts values equal to a
    // less-than or greater-than bound.
    return createScanRule(ScanRule.Category.TEMPERATURE, BeaconRestriction.LESS_THAN, temperatureValue);
  }

  public ScanRule addRuleRestrictingTemperatureToGreaterThan(Float temperatureValue) {
    return createScanRule(ScanRule.Category.TEMPERATURE, BeaconRestriction.GREATER_THAN, temperatureValue);
  }

  public ScanRule addRuleRestrictingTemperatureToEqual(Float temperatureValue) {
    return createScanRule(ScanRule.Category.TEMPERATURE, BeaconRestriction.EQUAL_TO, temperatureValue);
  }

  // Range Rules
  /** Only allow beacons whose range is greater than the given range */
  public ScanRule addRuleRestrictingRangeToGreaterThan(Range range) {
    // Range bounds share the RANGE map with uuid-and-range rules; isAllowedRange reads only the
    // three BeaconRestriction keys and treats them as strict.
    return createScanRule(ScanRule.Category.RANGE, BeaconRestriction.GREATER_THAN, range);
  }

  /** Only allow beacons whose range is less than the given range */
  public ScanRule addRuleRestrictingRangeToLessThan(Range range) {
    return createScanRule(ScanRule.Category.RANGE, BeaconRestriction.LESS_THAN, range);
  }

  /** Add a range rule keyed by the given rule */
  public ScanRule addRuleRestrictingRangeToLessThan(ScanRule rule, Range range) {
    // The ScanRule itself becomes the key, so removeRule finds this entry through the returned
    // handle, whose key is that ScanRule.
    return createScanRule(ScanRule.Category.RANGE, rule, range);
  }

  /** Only allow beacons whose range equals the given range */
  public ScanRule addRuleRestrictingRangeToEqual(Range range) {
    return createScanRule(ScanRule.Category.RANGE, BeaconRestriction.EQUAL_TO, range);
  }

  /** Add a range rule keyed by the given rule */
  public ScanRule addRuleRestrictingRangeToEqual(ScanRule rule, Range range) {
    return createScanRule(ScanRule.Category.RANGE, rule, range);
  }

  // Scanning and Allowed Rules
  public Map getScanTypes() {
    // Each getter returns the live category map, or null when that category has never been added
    // or set.
    return mScanRules.get(ScanRule.Category.BEACON_TYPE);
  }

  public Map getScanRanges() {
    return mScanRules.get(ScanRule.Category.RANGE);
  }

  public Map getUrlRules() {
    return mScanRules.get(ScanRule.Category.EDDYSTONE_URL);
  }

  public Map getScanSidRules() {
    return mScanRules.get(ScanRule.Category.SID);
  }

  public Map getScanTemperatureRules() {
    return mScanRules.get(ScanRule.Category.TEMPERATURE);
  }

  public Map getScanEddystoneUidRules() {
    return mScanRules.get(ScanRule.Category.EDDYSTONE_UID);
  }

  public Map getScanIBeaconUuidRules() {
    return mScanRules.get(ScanRule.Category.IBEACON_UUID);
  }

  public Map getScanIBeaconUuidAndRangeRules() {
    return mScanRules.get(ScanRule.Category.IBEACON_UUID);
  }

  public Map getScanRssi() {
    return mScanRules.get(ScanRule.Category.RSSI);
  }

  /**
   * Each setter replaces a whole category map. ConcurrentHashMap rejects null values, so passing
   * null throws NullPointerException rather than clearing the category. Nested uuid maps supplied
   * this way may be HashMap or ConcurrentHashMap, the two types getAllowedIBeaconUuid accepts.
   */
  public void setScanTypeRules(ConcurrentHashMap<Object, Object> scanTypeRules) {
    mScanRules.put(ScanRule.Category.BEACON_TYPE, scanTypeRules);
  }

  public void setScanRssiRules(ConcurrentHashMap<Object, Object> scanningRssiRules) {
    mScanRules.put(ScanRule.Category.RSSI, scanningRssiRules);
  }

  public void setUrlRules(ConcurrentHashMap<Object, Object> eddystoneUrlRules) {
    mScanRules.put(ScanRule.Category.EDDYSTONE_URL, eddystoneUrlRules);
  }

  public void setIBeaconUuidRules(ConcurrentHashMap<Object, Object> iBeaconUuidRules) {
    mScanRules.put(ScanRule.Category.IBEACON_UUID, iBeaconUuidRules);
  }

  public void setEddystoneUidRules(ConcurrentHashMap<Object, Object> eddystoneUidRules) {
    mScanRules.put(ScanRule.Category.EDDYSTONE_UID, eddystoneUidRules);
  }

  public void setTemperatureRules(ConcurrentHashMap<Object, Object> temperatureRules) {
    mScanRules.put(ScanRule.Category.TEMPERATURE, temperatureRules);
  }

  public void setSidRules(ConcurrentHashMap<Object, Object> sidRules) {
    mScanRules.put(ScanRule.Category.SID, sidRules);
  }

  public void setRangeRules(ConcurrentHashMap<Object, Object> rangeRules) {
    mScanRules.put(ScanRule.Category.RANGE, rangeRules);
  }

  /**
   * Prints at error level only when the flag is set.
   */
  private void log(boolean log, String message) {
    if(log) {
      Log.e(TAG, "-------" +message);
    }
  }

  /**
   * Checks the given beacon against all the user defined rules
   * Does not check the associated beacons of the given beacon
   */
  public boolean isAllowedBeacon(Beacon beacon) {
    // Kept false, so the log calls below print nothing. The argument string at the iBeacon check
    // is still built, which runs isAllowedIBeacon an extra time.
    boolean log = false; // logging for this function

    // If no rules defined, nothing is allowed
    if ( !doRulesExist() ) return false;

    // Check to make sure the beacon's rssi is within the allowed range
    // RSSI
    if ( !isAllowedRssi(beacon.getRssi()) ) return false;

    // RSSI and range bounds are checked before any identifier rule, so no identifier match can
    // override them.
    if (!isAllowedRange(beacon.getRange())) {
      log(log, "check range");

      return false;
    }

    // Each typed branch below relies on getBeaconType agreeing with the object's class, because
    // the beacon is cast to the matching subclass.
    if(beacon.getBeaconType() == BeaconType.I_BEACON) {
      log(log, "check iBeacon " + isAllowedIBeacon(beacon));

      // A type-specific match within the temperature rules returns at once and skips the beacon
      // type check below. A beacon that fails it still gets through if the checks below pass.
      if (isAllowedIBeacon(beacon) && isAllowedTemperature(beacon.getTemperature())) {
        log(log, "allowed");

        return true;
      }

    }

    if(beacon.getBeaconType() == BeaconType.EDDYSTONE_URL_BEACON) {
      if (isAllowedEddystoneUrlBeacon(((EddystoneURLBeacon) beacon)) && isAllowedTemperature(beacon.getTemperature())) return true;
    }

    if(beacon.getBeaconType() == BeaconType.EDDYSTONE_UID_BEACON) {
      if (isAllowedEddystoneUidBeacon(((EddystoneUIDBeacon) beacon)) && isAllowedTemperature(beacon.getTemperature())) return true;
    }

    if(beacon.getBeaconType() == BeaconType.S_BEACON) {
      if (isAllowedSBeacon(((SBeacon) beacon)) && isAllowedTemperature(beacon.getTemperature())) return true;
    }

    // Temperature
    if(!isAllowedTemperature(beacon.getTemperature())) {
      return false;
    }

    // Finally, check the beacon type
    if ( !isAllowedBeaconType(beacon.getBeaconType()) ) {
      // Reached only when no typed check returned true, so a beacon without a matching identifier
      // rule needs an INCLUSIVE rule for its type. With only an RSSI rule, for example, a beacon
      // that passes RSSI fails here because no type map exists.
      return false;
    }

    // No rule prohibited it, so it's allowed
    return true;
  }

  /**
   * True only when a type map exists and holds INCLUSIVE for this type. EXCLUSIVE, an absent type,
   * a null type or no type rules all give false.
   */
  private boolean isAllowedBeaconType(BeaconType beaconType) {
    // TODO properly use the inclusive and exclusive filters
    if (beaconType != null && getScanTypes() != null && !getScanTypes().isEmpty()) {
      if ( getScanTypes().containsKey(beaconType) &&
          getScanTypes().get(beaconType) == BeaconRestriction.INCLUSIVE &&
          getScanTypes().get(beaconType) != BeaconRestriction.EXCLUSIVE){
        return true;
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * Passes if the type is included or the lowercased SID has a rule. As with the URL and UID
   * checks below, the rule's value is not read, so presence alone counts.
   */
  private boolean isAllowedSBeacon(SBeacon sBeacon) {
    return isAllowedBeaconType(sBeacon.getBeaconType()) || ( getScanSidRules() != null && getScanSidRules().containsKey(sBeacon.getsId().toLowerCase()));
  }

  private boolean isAllowedEddystoneUidBeacon(EddystoneUIDBeacon eddystoneUidBeacon) {
    return isAllowedBeaconType(eddystoneUidBeacon.getBeaconType()) || ( getScanEddystoneUidRules() != null && getScanEddystoneUidRules().containsKey(eddystoneUidBeacon.getUID().toLowerCase().replaceAll("-","")));
  }

  /**
   * Passes the constant URL type rather than the beacon's, which gives the same result because
   * isAllowedBeacon calls this only for that type.
   */
  private boolean isAllowedEddystoneUrlBeacon(EddystoneURLBeacon eddystoneUrlBeacon) {
    return isAllowedBeaconType(BeaconType.EDDYSTONE_URL_BEACON) || ( getUrlRules() != null && getUrlRules().containsKey(eddystoneUrlBeacon.getURL().toLowerCase()));
  }

  /**
   * A non-empty RANGE map counts as holding uuid rules even when it has only bound entries, and
   * then the type rule is not consulted here. With only a RANGE less-than bound and an INCLUSIVE
   * I_BEACON rule, this returns false, and a beacon within the bound is accepted later by the
   * temperature and type checks in isAllowedBeacon.
   */
  private boolean isAllowedIBeacon(Beacon beacon) {
    boolean containsUuidRules = (getScanIBeaconUuidRules() != null && !getScanIBeaconUuidRules().isEmpty()) || (getScanRanges() != null && !getScanRanges().isEmpty());
    if (containsUuidRules) {
      // A match in either the uuid map or the uuid-and-range map is enough.
      return isAllowedIBeaconUuid(getScanIBeaconUuidRules(), (IBeacon)beacon) ||
          isAllowedIBeaconUuid(getScanRanges(), (IBeacon)beacon);
    }
    else return isAllowedBeaconType(beacon.getBeaconType());
  }

  // check if the given iBeacon is allowed (range or uuid)
  private boolean isAllowedIBeaconUuid(Map scanIBeaconUuidAndRangeRules, IBeacon beacon) {
    // "all" accepts any range. Any other value is read back with Range.valueOf on its string form,
    // so a stored Range passes only beacons reporting that same Range.
    Object rule = getAllowedIBeaconUuid(scanIBeaconUuidAndRangeRules, beacon);
    if (rule != null) {
      if (rule.toString().equalsIgnoreCase("all")) {
        return true;
      } else if (beacon.getRange().equals(Range.valueOf(rule.toString()))) {
        return true;
      }
    }
    return false;
  }

  // get the permitted iBeacon (range or uuid)
  private Object getAllowedIBeaconUuid(Map map, IBeacon iBeacon) {
    // The uuid-level "all" is checked first, then the major, then that major's "all", then the
    // minor, so a broader rule hides narrower ones. With {u: {5: {"all": r}}}, a beacon u/5/9
    // returns r and a beacon u/6/9 returns null.
    if(map != null && !map.isEmpty()) {
      if (map.containsKey(iBeacon.getUuid())) {
        // Nested maps may be HashMap, as a setter can supply, or ConcurrentHashMap, as the
        // builders create; any other map type throws ClassCastException here.
        AbstractMap<?, ?> uuidMap = map.get(iBeacon.getUuid()).getClass() == HashMap.class ? (HashMap) map.get(iBeacon.getUuid()) : (ConcurrentHashMap) map.get(iBeacon.getUuid());
        if (uuidMap.containsKey("all")) {
          return uuidMap.get("all");
        } else if (uuidMap.containsKey(iBeacon.getMajor())) {
          AbstractMap<?, ?> majorMap = uuidMap.get(iBeacon.getMajor()).getClass() == HashMap.class ? (HashMap) uuidMap.get(iBeacon.getMajor()) : (ConcurrentHashMap) uuidMap.get(iBeacon.getMajor());
          if (majorMap.containsKey("all")) {
            return majorMap.get("all");
          } else if (majorMap.containsKey(iBeacon.getMinor())) {
            return majorMap.get(iBeacon.getMinor());
          }
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Bounds are inclusive: with a less-than rule of 25.0, a reading of 25.0 passes and 25.1 fails,
   * and equality allows a difference up to 1e-5. The reading is unboxed, so a null temperature
   * throws NullPointerException once any temperature rule exists; with no rules, any value passes.
   */
  private boolean isAllowedTemperature(Float temperature) {
    if ( getScanTemperatureRules() != null && !getScanTemperatureRules().isEmpty() ) {
      Boolean lessThan = getScanTemperatureRules().containsKey(BeaconRestriction.LESS_THAN);
      Boolean greaterThan =  getScanTemperatureRules().containsKey(BeaconRestriction.GREATER_THAN);
      Boolean equalTo = getScanTemperatureRules().containsKey(BeaconRestriction.EQUAL_TO);

      if ( lessThan && temperature > (Float)getScanTemperatureRules().get(BeaconRestriction.LESS_THAN)) {
        return false;
      } else if ( greaterThan && temperature < (Float)getScanTemperatureRules().get(BeaconRestriction.GREATER_THAN)) {
        return false;
      } else if (equalTo && Math.abs(temperature - (Float)getScanTemperatureRules().get(BeaconRestriction.EQUAL_TO)) > 1.e-5 ) {
        return false;
      }
    }

    return true;
  }

  /**
   * Compares getInt values strictly: with a less-than bound whose getInt is 2, a range of 2 fails,
   * unlike the inclusive temperature bounds. Other entries, such as uuid rules, make the map
   * non-empty but are ignored here.
   */
  private boolean isAllowedRange(Range range) {
    if ( getScanRanges() != null && !getScanRanges().isEmpty() ) {
      Boolean lessThan = getScanRanges().containsKey(BeaconRestriction.LESS_THAN);
      Boolean greaterThan =  getScanRanges().containsKey(BeaconRestriction.GREATER_THAN);
      Boolean equalTo = getScanRanges().containsKey(BeaconRestriction.EQUAL_TO);

      if ( lessThan && range.getInt() >= ((Range)getScanRanges().get(BeaconRestriction.LESS_THAN)).getInt()) {
        return false;
      } else if ( greaterThan && range.getInt() <= ((Range)getScanRanges().get(BeaconRestriction.GREATER_THAN)).getInt()){
        return false;
      } else if (equalTo && range.getInt() != ((Range)getScanRanges().get(BeaconRestriction.EQUAL_TO)).getInt() ) {
        return false;
      }
    }
    return true;
  }

  /**
   * A missing comparison takes the RANGE_IGNORE_RESTRICTION value, which disables that check.
   * Bounds are inclusive: a less-than rule of -70 accepts -70 and rejects -69.
   */
  private boolean isAllowedRssi(Integer rssi) {
    if ( getScanRssi() != null && !getScanRssi().isEmpty() ) {
      Integer lessThan = getScanRssi().containsKey(BeaconRestriction.LESS_THAN) ? (Integer) getScanRssi().get(BeaconRestriction.LESS_THAN) : BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType();
      Integer greaterThan = getScanRssi().containsKey(BeaconRestriction.GREATER_THAN) ? (Integer)getScanRssi().get(BeaconRestriction.GREATER_THAN) : BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType();
      Integer equalTo = getScanRssi().containsKey(BeaconRestriction.EQUAL_TO) ? (Integer) getScanRssi().get(BeaconRestriction.EQUAL_TO) : BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType();

      if ( lessThan != BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType() && rssi > lessThan) {
        return false;
      } else if ( greaterThan != BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType() && rssi < greaterThan){
        return false;
      } else if (equalTo != BeaconRestriction.RANGE_IGNORE_RESTRICTION.getIntType() && rssi.intValue() != equalTo.intValue() ) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when any category map is non-empty; isAllowedBeacon rejects every beacon when this is
   * false.
   */
  private boolean doRulesExist() {
    return (getScanTypes() != null && !getScanTypes().isEmpty())
        || (getScanRssi() != null && !getScanRssi().isEmpty())
        || (getScanRanges() != null && !getScanRanges().isEmpty())
        || (getUrlRules() != null && !getUrlRules().isEmpty())
        || (getScanEddystoneUidRules()!= null && !getScanEddystoneUidRules().isEmpty())
        || (getScanIBeaconUuidRules() != null && !getScanIBeaconUuidRules().isEmpty())
        || (getScanTemperatureRules() != null && !getScanTemperatureRules().isEmpty())
        || (getScanSidRules() != null && !getScanSidRules().isEmpty());
  }

  /**
   *
   * This function purges all the un-allowed associations, and, if the beacon itself is not allowed, moves on to the next beacon in the hashmap
   *
   * @param beacon the beacon to check
   * @return The beacon that should remain--either the same beacon or the first beacon in the associations hashmap, once the rest have been purged
   */

  public Beacon isStillAllowedBeacon(Beacon beacon) {
    // If the beacon has no associations, just check it normally to see if it's allowed
    if ( beacon.hasAssociations() ) {
      // Check associations
      // Move along all associations
      for ( Map.Entry<BeaconType, Beacon> entry : beacon.getAssociations().entrySet() ) {
        // Each associate gets the full isAllowedBeacon check, and one that fails is detached
        // through removeSelfFromAssociations.
        Beacon associatedBeacon = entry.getValue();
        // Purge unallowed associations
        if ( !isAllowedBeacon(associatedBeacon) ) {
          // this should exclude the beacon from the canon
          associatedBeacon.removeSelfFromAssociations();
        }
      }

      // Associates are filtered first, so the fallback below picks from those left after that
      // pass.
      if ( isAllowedBeacon(beacon) ) {
        return beacon;
      } else {
        // this should exclude the beacon from the canon
        beacon.removeSelfFromAssociations();
        // the beacon is no longer allowed or has no associations
        if ( beacon.hasAssociations() ) {
          // this returns the first beacon in the associations map
          Map.Entry<BeaconType, Beacon> entry = beacon.getAssociations().entrySet().iterator().next();
          // Which associate counts as first follows the map's iteration order.
          return entry.getValue();
        } else {
          // Null means neither the beacon nor any associate is left to keep.
          return null;
        }
      }

    } else {
      // Without associations, the result is the beacon or null from a single isAllowedBeacon
      // check.
      if ( isAllowedBeacon(beacon) ) {
        return beacon;
      }
      return null;
    }
  }

}
