// Stand-in for the gateway platform: the range, block size and parameters of one history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.util.Flags;

import java.util.concurrent.atomic.AtomicLong;

public class QueryController {
    private static final AtomicLong IDS = new AtomicLong();

    private final String queryId = "q" + IDS.incrementAndGet();
    private final long queryStart;
    private final long queryEnd;
    private final long blockSize;
    private final QueryParameters parameters;

    /**
     * @param blockSize  milliseconds per result row of an aggregated query; negative for a raw query
     * @param returnSize the number of rows asked for (0 when none)
     * @param queryFlags the query flag bits
     */
    public QueryController(long queryStart, long queryEnd, long blockSize, int returnSize, int queryFlags) {
        this.queryStart = queryStart;
        this.queryEnd = queryEnd;
        this.blockSize = blockSize;
        this.parameters = new QueryParameters(returnSize, new Flags(queryFlags));
    }

    public String getQueryId() {
        return queryId;
    }

    public long getQueryStart() {
        return queryStart;
    }

    public long getQueryEnd() {
        return queryEnd;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public QueryParameters getQueryParameters() {
        return parameters;
    }

    public static class QueryParameters {
        private final int returnSize;
        private final Flags queryFlags;

        public QueryParameters(int returnSize, Flags queryFlags) {
            this.returnSize = returnSize;
            this.queryFlags = queryFlags;
        }

        public int getReturnSize() {
            return returnSize;
        }

        public Flags getQueryFlags() {
            return queryFlags;
        }
    }
}
