/*
 * Builds the SQL text for a tag history store. Each nested class holds the table and column names
 * of one table, plus static methods that format queries from those names. Column names are wrapped
 * in dollar signs that stay in the returned text, while table names go in plain. Every value is a
 * "?" placeholder, bound by the caller in the order the placeholders appear. Tags reach drivers
 * through ScanclassInfo: a tag's scid matches an scinfo id, whose drvid matches a driver id. A few
 * builders take a count and emit that many placeholders, and the TagValues queries leave "%s"
 * slots to be formatted again.
 */
package com.garvozo.sqlhistorian.gateway.storage;

import org.apache.commons.lang3.StringUtils;

/**
 * All definitions of the tables that we need to make it easy to change things and update as things evolve
 */
public class TagHistoryTables {
    public static final String EXEMPT_SC_NAME = "_exempt_";
    public static final String EXISTING_SC_NAME = "_existing_";


    /**
     * Driver table definition
     */
    public static class Drivers {
        public static final String TABLE_NAME = "sqlth_drv";
        public static final String DRV_ID = "id";
        public static final String SYS_NAME = "name";
        public static final String PROV_NAME = "provider";

        /**
         * The table name is written out here instead of being taken from TABLE_NAME, so renaming
         * the table means changing both. The one parameter is the system name.
         */
        public static String queryDrvIdForName() {
            return "SELECT $" + DRV_ID + "$ FROM sqlth_drv WHERE $" + SYS_NAME + "$=?";
        }

        /**
         * Returns id, name and provider for every driver row, ordered by id.
         */
        public static String queryProviders_v2() {
            return String.format("SELECT $%s$, $%s$, $%s$ FROM %s ORDER BY $%s$ ASC",
                                 DRV_ID, SYS_NAME, PROV_NAME, TABLE_NAME, DRV_ID);
        }

        /**
         * Returns only id and name, and sorts by name, unlike the v2 form, which sorts by id.
         */
        public static String queryProviders_v1() {
            return String.format("SELECT $%s$, $%s$ FROM %s ORDER BY $%s$ ASC",
                    DRV_ID, SYS_NAME, TABLE_NAME, SYS_NAME);
        }

        /**
         * Binds a system name and returns the id and provider of each matching row, ordered by id.
         */
        public static String queryProvidersForSystem_v2() {
            return String.format("SELECT $%s$, $%s$ FROM %s WHERE $%s$=? ORDER BY $%s$ ASC",
                    DRV_ID, PROV_NAME, TABLE_NAME, SYS_NAME, DRV_ID);
        }

        /**
         * TABLE_NAME is joined on after formatting, which gives the same text as a fourth %s
         * would. No ORDER BY, so row order is up to the database.
         */
        public static String queryAllProviders() {
            return String.format("SELECT $%s$, $%s$, $%s$ FROM "+TABLE_NAME,
                    DRV_ID, SYS_NAME, PROV_NAME);
        }

        public static String queryProvidersForSystem_v1() {
            return String.format("SELECT $%s$ FROM %s WHERE $%s$=?",
                    DRV_ID,TABLE_NAME, SYS_NAME);
        }

        /**
         * Binds the name first, then the provider. The id column is not in the list.
         */
        public static String queryInsert() {
            return String.format("INSERT INTO %s($%s$, $%s$) VALUES(?, ?)",
                    TABLE_NAME, SYS_NAME, PROV_NAME);
        }

        /**
         * The first parameter is the new name and the second is the current name it replaces.
         */
        public static String queryUpdate() {
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=?",
                    TABLE_NAME, SYS_NAME, SYS_NAME);
        }

    }


    /**
     * Maps scname/drvid to scid
     */
    public static class ScanclassInfo {
        public static final String TABLE_NAME = "sqlth_scinfo";
        public static final String SC_ID = "id";
        public static final String SC_NAME = "scname";
        public static final String DRV_ID = "drvid";   // References id from sqlth_drv table

        /**
         * Binds the scanclass name first, then the driver id.
         */
        public static String queryScIdForName() {
            return "SELECT $" + SC_ID + "$ FROM "+TABLE_NAME+" WHERE $" + SC_NAME + "$=?" +
                    " AND $" + DRV_ID + "$=?";
        }

        /**
         * Appends one driver test per id, so driverIds=2 gives "$scname$=? AND ($drvid$=? OR
         * $drvid$=?)". The trim below assumes at least one " OR " was appended.
         */
        public static String queryScIdForDriverIds(int driverIds) {
            final StringBuilder s = new StringBuilder();
            s.append("SELECT $").append(SC_ID).append("$ FROM ");
            s.append(TABLE_NAME).append(" WHERE ");
            s.append("$").append(SC_NAME).append("$=? AND (");
            for(int i = 0; i< driverIds; i++) {
                s.append("$").append(DRV_ID).append("$=? OR ");
            }
            // drop the trailing " OR "
            s.setLength(s.length() - 4);
            s.append(")");
            return s.toString();
        }

        public static String queryInsert() {
            // Binds scname then drvid. The id column is not in the list.
            return String.format("INSERT INTO %s($%s$,$%s$) VALUES(?,?)",
                    TABLE_NAME, SC_NAME, DRV_ID);
        }

    }



    /**
     * Tracks the time ranges during which scanclasses were executing, along with their rate
     */
    public static class ScanclassExecutions {
        public static final String TABLE_NAME = "sqlth_sce";
        public static final String SC_ID = "scid";
        public static final String START = "start_time";
        public static final String END = "end_time";
        public static final String RATE = "rate";

        public static String queryUpdateEndTime() {
            // Parameters in order: the new end time, scid, rate, an upper bound for start_time,
            // and a lower bound for end_time. A row matches only when its range starts at or
            // before the first bound and ends at or after the second.
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=? and $%s$=? and $%s$<=? and $%s$>=?",
                    TABLE_NAME, END, SC_ID, RATE, START, END);
        }

        public static String queryGetCountSCToUpdate() {
            // Uses the same WHERE clause as queryUpdateEndTime with the same parameter order minus
            // the new end time, so it counts the rows that update would touch.
            return String.format("SELECT count(*) FROM %s WHERE $%s$=? and $%s$=? and $%s$<=? and $%s$>=?",
                    TABLE_NAME, SC_ID, RATE, START, END);
        }

        public static String queryDeleteOldAllDrivers() {
            // Deletes every execution row that ended before the cutoff, for all scanclasses and
            // drivers at once.
            return String.format("DELETE FROM %s WHERE $%s$<?", TABLE_NAME, END);
        }

        public static String queryInsertExec() {
            return String.format("INSERT INTO %s($%s$,$%s$,$%s$,$%s$) VALUES(?,?,?,?)",
                    TABLE_NAME, SC_ID, START, END, RATE);
        }

    }


    /**
     * List of tag paths and other metadata used to translate tag paths to tag ids
     */
    public static class TagRecord {
        public static final String TABLE_NAME = "sqlth_te";
        public static final String ID = "id";
        public static final String TAGPATH = "tagpath";
        public static final String DATATYPE = "datatype";
        public static final String SC_ID = "scid";
        public static final String QUERY_MODE = "querymode";
        public static final String RETIRED = "retired";     // null or 0 are both treated as not retired
        public static final String CREATED = "created";


        /**
         * Binds tagpath, scid and datatype in that order, and returns the tag id and its query
         * mode.
         */
        public static String queryGetTagInfoForScId() {
            return String.format("SELECT $%s$,$%s$ FROM %s WHERE $%s$=? and $%s$=? and $%s$=?",
                    ID, QUERY_MODE, TABLE_NAME, TAGPATH, SC_ID, DATATYPE);
        }

        public static String queryGetActiveTags() {
            // The left join keeps tags with no matching scanclass row, and for those the drvid
            // column comes back null.
            return String.format("SELECT a.$%s$,a.$%s$,a.$%s$,a.$%s$,a.$%s$,a.$%s$,b.$%s$ FROM %s a left join %s b on a.$%s$=b.$%s$ "+
                            "WHERE a.$%s$ is null or a.$%s$=0",
                    ID,TAGPATH,DATATYPE,SC_ID,QUERY_MODE,CREATED,ScanclassInfo.DRV_ID,
                    TABLE_NAME,ScanclassInfo.TABLE_NAME,SC_ID,ScanclassInfo.SC_ID,RETIRED, RETIRED);

        }

        public static String queryGetActiveTagsForSystem(final int totalDrivers) {
            // StringUtils.repeat puts the separator only between copies, so totalDrivers=3 gives
            // "in (?, ?, ?)". The parentheses around the retired test keep its OR from escaping
            // the driver filter, which AND would otherwise bind first.
            return String.format("SELECT a.$%s$,a.$%s$,a.$%s$,a.$%s$,a.$%s$,a.$%s$,b.$%s$ FROM %s a left join %s b on a.$%s$=b.$%s$ "+
                            "WHERE b.$%s$ in (%s) and (a.$%s$ is null or a.$%s$=0)",
                    ID,TAGPATH,DATATYPE,SC_ID,QUERY_MODE,CREATED,ScanclassInfo.DRV_ID,
                    TABLE_NAME,ScanclassInfo.TABLE_NAME,SC_ID,ScanclassInfo.SC_ID,
                    ScanclassInfo.DRV_ID,
                    StringUtils.repeat("?", ", ", totalDrivers),
                    RETIRED, RETIRED);

        }

        public static String queryRetireTag() {
            // Binds the retired value first, then the tag id.
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=?",TABLE_NAME, RETIRED, ID);
        }

        public static String queryInsTag() {
            // The six placeholders follow tagpath, scid, datatype, querymode, created, retired, in
            // that order.
            return String.format("INSERT INTO %s($%s$,$%s$,$%s$,$%s$,$%s$,$%s$) VALUES(?,?,?,?,?,?)",
                    TABLE_NAME, TAGPATH, SC_ID, DATATYPE, QUERY_MODE, CREATED, RETIRED);
        }

        public static String queryAllTags() {
            // Has no retired filter, so retired tags are included, each paired with its driver id.
            return String.format("SELECT a.$%s$, b.$%s$ FROM %s a left join %s b on b.$%s$=a.$%s$",
                    TAGPATH,ScanclassInfo.DRV_ID,TABLE_NAME,ScanclassInfo.TABLE_NAME,ScanclassInfo.SC_ID,SC_ID);
        }

        public static String queryNonRetiredTags() {
            return String.format("SELECT a.$%s$, b.$%s$ FROM %s a left join %s b on b.$%s$=a.$%s$ "+
                            "WHERE a.$%s$ is null OR a.$%s$=0",
                    TAGPATH,ScanclassInfo.DRV_ID,TABLE_NAME,ScanclassInfo.TABLE_NAME,ScanclassInfo.SC_ID,SC_ID,
                    RETIRED,RETIRED);
        }

    }

    public static class TagValues {
        public static final String TAGID =  "tagid";
        public static final String INTVALUE   = "intvalue";
        public static final String FLOATVALUE = "floatvalue";
        public static final String STRINGVALUE = "stringvalue";
        public static final String DATEVALUE  = "datevalue";
        public static final String QUALITY       = "dataintegrity";
        public static final String TIMESTAMP  = "t_stamp";
        public static final String VALUE_TYPE = "vtype";


        public static String queryReadSeedValue() {
            // The "%s" arguments write "%s" back into the result, leaving "FROM %s WHERE $tagid$
            // IN (%s)". The caller must format it again with a table name and an id list. Newest
            // rows before the bound time come first.
            return String.format("SELECT $%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$ FROM %s WHERE $%s$ IN (%s) and $%s$<? ORDER BY $%s$ DESC",
                    TAGID,INTVALUE,FLOATVALUE,STRINGVALUE,DATEVALUE,TIMESTAMP,QUALITY,"%s",
                    TAGID,"%s",TIMESTAMP,TIMESTAMP);
        }


        public static String queryReadPostValue() {
            // Same two-stage "%s" template as the seed query, but it takes rows after the bound
            // time, oldest first.
            return String.format("SELECT $%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$ FROM %s WHERE $%s$ IN (%s) and $%s$>? ORDER BY $%s$ ASC",
                    TAGID,INTVALUE,FLOATVALUE,STRINGVALUE,DATEVALUE,TIMESTAMP,QUALITY,"%s",
                    TAGID,"%s",TIMESTAMP,TIMESTAMP);
        }
    }



    public static class PartitionIndex {
        public static final String TABLE_NAME  = "sqlth_partitions";
        public static final String PNAME       = "pname";
        public static final String START       = "start_time";
        public static final String END         = "end_time";
        public static final String DRV_ID = "drvid";
        public static final String BLOCKSIZE  = "blocksize";
        public static final String FLAGS = "flags";


        public static String queryPartitionExactResolution() {
            // Binds drvid, then the window end (matched against start_time), then the window start
            // (against end_time), then an exact blocksize. A window of 100..200 finds any
            // partition with start<=200 and end>=100.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? and $%s$>=? and $%s$=? ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID,
                    START, END, BLOCKSIZE, START);
        }


        public static String queryPartitionRawResolution() {
            // Same overlap test, but only partitions whose blocksize is null or 0 match, so it
            // takes three parameters.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? and $%s$>=? "+
                            "and ($%s$ is NULL or $%s$=0) ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID,
                    START, END, BLOCKSIZE, BLOCKSIZE, START);
        }


        public static String queryPartitionWithResolution() {
            // Keeps partitions whose blocksize is null or at most the bound value, which is the
            // fourth parameter, after the drvid and the two window bounds.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? and $%s$>=? "+
                            "and ($%s$ is NULL or $%s$<=?) ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID,
                    START, END, BLOCKSIZE, BLOCKSIZE, START);
        }


        public static String queryOldPartitions() {
            // Finds a driver's partitions that ended at or before the cutoff, oldest start first.
            return String.format("SELECT $%s$, $%s$, $%s$,$%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? ORDER BY $%s$ ASC",
                    PNAME, START, END,BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID, END, START);
        }

        public static String queryPreviousPartitions() {
            // Finds partitions that start before the given time with blocksize null or at most the
            // bound. Sorted by end time descending, so the one that ended last comes first.
            return String.format("SELECT $%s$, $%s$, $%s$,$%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<? "+
                            "and ($%s$ is NULL or $%s$<=?) ORDER BY $%s$ DESC",
                    PNAME, START, END,BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID,
                    START, BLOCKSIZE, BLOCKSIZE, END);
        }


        public static String queryRecentPartitions() {
            // Binds drvid and an exact blocksize. The newest start comes first.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$=? ORDER BY $%s$ DESC",
                    PNAME, START, END, BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID, BLOCKSIZE, START);
        }


        public static String queryNextPartitionExactResolution() {
            // Looks forward from the given time for partitions of an exact blocksize, earliest
            // start first.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$>=? and $%s$=? ORDER BY $%s$ ASC",
                    PNAME, START, END,BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID,
                    START, BLOCKSIZE, START);
        }


        public static String queryNextPartitionRaw() {
            // Forward lookup limited to blocksize null or 0, with parameters drvid then start
            // time.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$>=?"+
                    " and ($%s$ is NULL or $%s$=0) ORDER BY $%s$ ASC",
                    PNAME, START, END,BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID,
                    START, BLOCKSIZE, BLOCKSIZE,START);
        }


        public static String queryDeleteOldPartition() {
            // Deletes by both driver and partition name, so the same name under another driver is
            // left alone.
            return String.format("DELETE FROM %s WHERE $%s$=? and $%s$=?",TABLE_NAME,DRV_ID,PNAME);
        }


        public static String queryCreatePartition() {
            // Binds pname, drvid, start, end, blocksize. The flags column is not set here.
            return String.format("INSERT INTO %s($%s$, $%s$, $%s$, $%s$, $%s$) "+
                    "VALUES(?,?,?,?,?)", TABLE_NAME, PNAME, DRV_ID, START, END,BLOCKSIZE);
        }


        public static String queryClosePartition() {
            // Binds the new end, pname, drvid and the end time the caller expects now. The row
            // changes only if its end still equals that last value.
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=? and $%s$=? and $%s$=?",
                    TABLE_NAME, END, PNAME, DRV_ID, END);
        }

        public static String queryPartitionByName() {
            // Binds drvid then pname, and returns matches newest start first.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$=? ORDER BY $%s$ DESC",
                    PNAME, START, END, BLOCKSIZE,FLAGS, TABLE_NAME, DRV_ID, PNAME, START);
        }
    }


    public static class Annotations {
        public static final String TABLE_NAME   = "sqlth_annotations";
        public static final String ID           = "id";
        public static final String ANNOTATIONID = "annotationid";
        public static final String TAGID        = "tagid";
        public static final String TYPE         = "type";
        public static final String START        = "start_time";
        public static final String END          = "end_time";
        public static final String DATA         = "datavalue";

        public static String getReadQuery(final int tagCounts) {
            // The range test matches a row when its start or its end falls inside the window. An
            // annotation that starts before the window and ends after it matches neither branch.
            // Bind window start, window end, window start, window end, then the tag ids.
            String s = String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE (($%s$>=? AND $%s$ <= ?)" +
                    " OR ($%s$ >= ? AND $%s$ <= ?)) AND $%s$ IN (",
                    ID, ANNOTATIONID, TAGID, TYPE, START, END, DATA, TABLE_NAME, START, START, END, END, TAGID);

            // one placeholder per tag, dropping the trailing comma
            StringBuilder sb = new StringBuilder(s);
            // Math.max keeps the count from going negative, since String.repeat throws on a
            // negative count. tagCounts=2 appends "?,?,", and the trim leaves "?,?".
            sb.append("?,".repeat(Math.max(0, tagCounts)));
            sb.setLength(sb.length() - 1);
            sb.append(")");
            return sb.toString();
        }


        public static String getInsertQuery() {
            // annotationid is the last placeholder, after the data value.
            return String.format("INSERT INTO %s($%s$, $%s$, $%s$, $%s$, $%s$, $%s$) VALUES(?,?,?,?,?,?)",
                    TABLE_NAME, TAGID, TYPE, START, END, DATA, ANNOTATIONID);
        }

        public static String getUpdateQuery() {
            // Updates type, times and data for the row found by annotationid, not by the numeric
            // id.
            return String.format("UPDATE %s SET $%s$=?, $%s$=?, $%s$=?, $%s$=? WHERE $%s$=?",
                    TABLE_NAME, TYPE, START, END, DATA, ANNOTATIONID);
        }

        public static String getUpgradeQuery() {
            // Binds the new annotationid first, then the row's numeric id.
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=?",
                    TABLE_NAME, ANNOTATIONID, ID);
        }

        public static String getDeleteQuery() {
            // Deletes by annotationid, so every row sharing that value goes.
            return String.format("DELETE FROM %s WHERE $%s$=?", TABLE_NAME, Annotations.ANNOTATIONID);
        }
    }
}
