// Stand-in for the gateway platform: flags a record field can carry.
package simpleorm.dataset;

public enum SFieldFlags {
    /** The field is (part of) the record's primary key. */
    SPRIMARY_KEY
}
