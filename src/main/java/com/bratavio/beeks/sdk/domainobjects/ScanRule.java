/*
 * Pairs a filter Category with an untyped key object, with no check that the key's type fits the
 * category.
 */
package com.bratavio.beeks.sdk.domainobjects;

public class ScanRule {

    public enum Category {
        /**
         * Each constant has a fixed numeric code, and the codes skip 5 and 6, so use getIntType
         * rather than ordinal().
         */
        BEACON_TYPE(0),
        RSSI(1),
        EDDYSTONE_URL(2),
        SID(3),
        IBEACON_UUID(4),
        EDDYSTONE_UID(7),
        TEMPERATURE(8),
        RANGE(9),
        NOTIFY(10);

        private int mType;

        Category(int value) {
            mType = value;
        }

        public int getIntType() {
            return mType;
        }
    }

    private Category mCategory;
    private Object key;

    public ScanRule(Category category, Object key) {
        setCategory(category);
        setKey(key);
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;

    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }
}
