// Stand-in for the gateway platform: base of a historian written against the legacy tag history provider API.
package com.garvozo.historian.gateway.legacy;

import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

public abstract class LegacyTagHistoryProviderAdapter<S extends HistorianSettings> implements Historian<S> {
    protected final GatewayContext context;
    protected final TagHistoryStorageEngineBridge storageEngine;

    protected LegacyTagHistoryProviderAdapter(GatewayContext context, String name, String datasourceName) {
        this.context = context;
        this.storageEngine = TagHistoryStorageEngineBridge.getInstance(name, datasourceName);
    }

    public abstract HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller);

    public abstract List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end,
                                                      TypeFilter filter, String queryId) throws Exception;
}
