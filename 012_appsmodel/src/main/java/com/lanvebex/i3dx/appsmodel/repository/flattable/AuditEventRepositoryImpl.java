/*
 * Stores and reads audit events in a flat table through two query paths. exist, fetch and create
 * build MQLFactory statements and run them on the Matrix context. getEvents and its strategies
 * build QueryBuilder queries on the AUDITEVENT table and run them with MQLDriverV2. save turns a
 * DTO into an AuditEvent, validates it and adds a row. getEvents picks a strategy from the filter
 * map, queries one platform's rows ordered by DATE_TIME, then maps result objects to AuditEvent
 * (serialize) and to DTOs (hydrate), optionally trimming an offset and stamping a total count. The
 * matrix and mqlDriver fields are normally built from one Context; setContext replaces both, while
 * setMatrix and setMQLDriver replace only one.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.WhereBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.AuditEvent;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventDTO;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;
import com.lanvebex.i3dx.appsmodel.repository.IAuditEventRepository;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventRepositoryImpl extends CrudRepositoryImpl implements IAuditEventRepository {

  private Logger _LOG = LoggerFactory.getLogger(AuditEventRepositoryImpl.class);
  /**
   * Runs every QueryBuilder query of this class (getEvents strategies and queryCount), while
   * execute and executeBool go through the inherited matrix field's context.
   */
  private MQLDriverV2 mqlDriver;

  /**
   * Builds the driver and the Matrix from the same context, so both query paths start out on one
   * session.
   */
  public AuditEventRepositoryImpl(Context ctx) {
    super(ctx);
    this.mqlDriver = new MQLDriverV2(ctx);
    this.matrix = new Matrix(ctx);
  }

  /**
   * Swaps only the context source used by execute and executeBool; mqlDriver keeps its previous
   * context.
   */
  public void setMatrix(Matrix matrix) {
    this.matrix = matrix;
  }

  @Override
  public void setMQLDriver(MQLDriverV2 mqlDriver) {
    this.mqlDriver = mqlDriver;
  }

  /**
   * Rebuilds both query paths from the new context, keeping them on the same session.
   */
  public void setContext(Context ctx) {
    this.matrix = new Matrix(ctx);
    this.mqlDriver = new MQLDriverV2(ctx);
  }

  /**
   * Returns false, without throwing, when hydration or validation fails or throws anything;
   * otherwise the result is exactly create's, which itself turns a MatrixException into false.
   */
  @Override
  public boolean save(AuditEventDTO eventDTO)
      throws MQLException, ParseException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.save : {}", eventDTO.getEventId());
    }
    AuditEvent auditEvent = null;
    try {
      auditEvent = hydrate(eventDTO);
      if (!AuditEventUtil.isAuditEventValid(auditEvent)) {
        return false;
      }
    } catch (Exception e) {
      _LOG.error("Failed to hydrate or verify AuditEvent to be saved for reason : {}", e.getMessage());
      return false;
    }
    return create(auditEvent);
  }

  /**
   * Copies the DTO into a new AuditEvent keyed by the DTO's event id; the admin user trigram
   * becomes the user id, and success flag and date are passed in their string forms.
   */
  private AuditEvent hydrate(AuditEventDTO auditEventDTO) {
    AuditEvent auditEvent = new AuditEvent(auditEventDTO.getEventId());
    auditEvent.setUserId(auditEventDTO.getAdminUserTrigram());
    auditEvent.setEventType(auditEventDTO.getEventType());
    auditEvent.setPlatform(auditEventDTO.getPlatform());
    auditEvent.setPayload(auditEventDTO.getPayload());
    auditEvent.setEventSuccess(auditEventDTO.getEventSuccessAsString());
    auditEvent.setDateTime(auditEventDTO.getDateTimeAsString());
    return auditEvent;
  }

  /**
   * Looks for rows whose EVENT_ID column equals eventId, selecting only rowuuid, originated and
   * modified. Exactly one row gives true; several rows also give true but are logged as possible
   * corruption; no row, or an I/O or Matrix error (logged, not thrown), gives false.
   */
  @Override
  public boolean exist(String eventId) throws MQLException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.exist : {}", eventId);
    }
    PCS pcs = new PCS("AuditEventRepositoryImpl.exist");
    // This event carries no data; it only serves as the target that the flattable query is built
    // for.
    AuditEvent auditEventSearch = new AuditEvent(eventId);
    MQLFactory matrix = new MQLFactory();
    MQLWhere where = matrix.where().where(MatrixUtil.column("EVENT_ID"), "==", eventId);
    MQLSelect select = matrix.select().add("rowuuid").addColumnGeneric("originated").addColumnGeneric("modified");
    MQLStatement stmt = matrix.flattableQuery().query(auditEventSearch).where(where).select(select).build();
    if (_LOG.isTraceEnabled()) {
      _LOG.trace("fetch : {} [{}]", stmt.pattern().pattern(), stmt.arguments());
    }
    pcs.lap("prepare");
    // try-with-resources closes the streamed reader that execute returns, on both normal and early
    // return.
    try (Reader mqlResult = execute(stmt)) {
      MQLParserBus parser = new MQLParserBus();
      parser.parse(mqlResult);
      List<? extends IBusinessObject> rows = parser.getResult();
      pcs.lap("parse");
      if(rows.size() == 1) {
        return true;
      } else if(rows.size() > 1) {
        _LOG.error("Retrived from DB {} auditEvent for event id : {}, data could be corrupted", rows.size(), eventId);
        return true;
      }
    } catch (IOException | MatrixException e) {
      _LOG.error(e.getMessage(), e);
    }
    pcs.lap("done").log();
    return false;
  }

  /**
   * Uses the given event as both input and output: its event id drives the search and, on a single
   * match, the row is hydrated into it in place. Several matches leave it unhydrated and overwrite
   * its payload with a JSON description; I/O and Matrix errors are logged and swallowed.
   */
  @Override
  public boolean fetch(AuditEvent auditEvent) throws MQLException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.fetch : {}", auditEvent.getEventId());
    }
    PCS pcs = new PCS("AuditEventRepositoryImpl.fetch");
    MQLFactory matrix = new MQLFactory();
    MQLWhere where = matrix.where().where(MatrixUtil.column("EVENT_ID"), "==", auditEvent.getEventId());
    MQLSelect select = matrix.select().add("rowuuid").addColumnGeneric("originated").addColumnGeneric("modified");
    // The selected columns are the attribute names the event already holds, so the caller's event
    // must carry its attribute keys before the call or only the three system fields are read.
    select.addAllColumns(new ArrayList<>(auditEvent.getAttributes().getAttributes().keySet()));
    MQLStatement stmt = matrix.flattableQuery().query(auditEvent).where(where).select(select).build();
    if (_LOG.isTraceEnabled()) {
      _LOG.trace("fetch : {} [{}]", stmt.pattern().pattern(), stmt.arguments());
    }
    pcs.lap("prepare");
    try (Reader mqlResult = execute(stmt)) {
      MQLParserBus parser = new MQLParserBus();
      parser.parse(mqlResult);
      List<? extends IBusinessObject> rows = parser.getResult();
      pcs.lap("parse");
      if(rows.size() == 1) {
        auditEvent.hydrate(rows.get(0));
      } else if(rows.size() > 1) {
        _LOG.error("Retrived from DB {} auditEvent for event id : {}", rows.size(), auditEvent.getEventId());
        // With 2 rows for id E1 the payload becomes {"description":"2 auditEvent found for the
        // event id E1, data could be corrupted"}.
        auditEvent.setPayload(String.format("{\"description\":\"%s auditEvent found for the event id %s, data could be corrupted\"}", rows.size(), auditEvent.getEventId()));
      }
    } catch (IOException | MatrixException e) {
      _LOG.error(e.getMessage(), e);
    }
    pcs.lap("done").log();
    // The result comes from the event's own hasId, not from the row count, so it reflects whatever
    // id the event holds after the steps above.
    return auditEvent.hasId();
  }

  /**
   * Adds one flattable row whose columns are all of the event's attributes. Only MatrixException
   * is caught and turned into false; any other exception propagates to the caller.
   */
  @Override
  public boolean create(AuditEvent auditEvent) {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.create : {}", auditEvent.getEventId());
    }
    PCS pcs = new PCS("AuditEventRepositoryImpl.create");
    MQLStatement stmt = new MQLFactory().add().flattable().flattablerow(auditEvent)
        .columns(auditEvent.getAttributes()).build();
    pcs.lap("prepare");
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("create : {} [{}]", stmt.pattern().pattern(), stmt.arguments());
    }
    try {
      executeBool(stmt);
    } catch (MatrixException e) {
      _LOG.error(e.getMessage(), e);
      return false;
    }
    _LOG.debug("Created event : {}", auditEvent.getEventId());
    pcs.lap("done").log();
    return true;
  }

  /**
   * whichFilterStrategy chooses the strategy from the filter map; an unmatched strategy is logged
   * and an empty list is returned.
   */
  @Override
  public List<AuditEventDTO> getEvents(
      Map<AuditEventUtil.AuditEventFilter, Object> auditEventFilterObjectMap)
      throws MQLException, IOException, MatrixException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.getEvents for the platform : {}",
          auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID));
    }

    AuditEventUtil.FilterStrategy filterStrategy = AuditEventUtil.whichFilterStrategy(
        auditEventFilterObjectMap);
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Filter strategy is : {}", filterStrategy);
    }

    List<AuditEventDTO> auditEventDTOList = new ArrayList<>();
    switch (filterStrategy) {
      case DEFAULT_PAGINATION_STRATEGY:
        auditEventDTOList = getEventsUsingDefaultPaginationStrategy(auditEventFilterObjectMap);
        break;
      case ADVANCE_FILTER_STRATEGY:
        auditEventDTOList = getEventsUsingAdvanceFilterStrategy(auditEventFilterObjectMap, true);
        break;
      case CUSTOM_QUERY_STRATEGY:
        auditEventDTOList = getEventsUsingCustomQueryStrategy(auditEventFilterObjectMap);
        break;
      default:
        _LOG.error("AuditEventRepositoryImpl.getEvents : unknown filter strategy");
        break;
    }
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Retrieved {} events for this call", auditEventDTOList.size());
    }
    return auditEventDTOList;
  }

  /**
   * Runs two queries for the PLATFORM_ID value: a count of all its rows, then the rows themselves.
   * When SORT_BY is not DATE_TIME, every row is fetched ordered by DATE_TIME descending with no
   * limit; when it is, the direction comes from SORT_DIRECTION and the query is limited, then
   * eventPagination drops the offset rows.
   */
  private List<AuditEventDTO> getEventsUsingDefaultPaginationStrategy(
      Map<AuditEventUtil.AuditEventFilter, Object> auditEventFilterObjectMap)
      throws MQLException, IOException, MatrixException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.getEventsUsingDefaultPaginationStrategy : {}",
          auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID));
    }
    PCS pcs = new PCS("AuditEventRepositoryImpl.getEventsUsingDefaultPaginationStrategy");
    // Count number of elements for the search
    QueryBuilder queryCountBuilder = MQLQueryFactory.mql().query()
        .flattablerow("AUDITEVENT")
        .where(
            MQLQueryFactory.is(MQLQueryFactory.col().column("PLATFORM"))
                .eq((String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID)));
    // The count covers every row of the platform, independent of the limit applied below, so it is
    // the total for the caller's paging.
    int totalCount = queryCount(queryCountBuilder);
    pcs.lap("Exec count");

    QueryBuilder queryBuilder = MQLQueryFactory.mql().query()
        .flattablerow("AUDITEVENT")
        .where(
            MQLQueryFactory.is(MQLQueryFactory.col().column("PLATFORM"))
                .eq((String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID)));

    // Enum.valueOf throws NullPointerException if SORT_BY is missing and IllegalArgumentException
    // for a name outside SortBy.
    AuditEventUtil.SortBy sortValue = AuditEventUtil.SortBy.valueOf(
        (String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.SORT_BY));
    boolean needPagination = false;
    // Rows are limited in the query only when sorting by date
    if (!sortValue.equals(AuditEventUtil.SortBy.DATE_TIME)) {
      queryBuilder.orderby("-" + MQLQueryFactory.col().column("DATE_TIME").toString());
      pcs.comment("Without limit");

    } else {
      needPagination = true;
      String sortSign = "+";
      // SORT_DIRECTION must be present here or equals throws; any value other than "desc" sorts
      // ascending.
      if (auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.SORT_DIRECTION).equals("desc")) {
        sortSign = "-";
      }
      // Both values are unboxed, so LIMIT and OFFSET must be present. With LIMIT 20 and OFFSET 40
      // the query fetches 60 rows and eventPagination later skips the first 40, leaving 20.
      int limitNumber = (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.LIMIT)
          + (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.OFFSET);
      queryBuilder
          .orderby(sortSign + MQLQueryFactory.col().column("DATE_TIME").toString())
          .limit(limitNumber);
      pcs.comment("With limit");
    }

    queryBuilder.select(
        "rowuuid",
        MQLQueryFactory.col().column("EVENT_ID").toString(),
        MQLQueryFactory.col().column("USER_ID").toString(),
        MQLQueryFactory.col().column("EVENT_TYPE").toString(),
        MQLQueryFactory.col().column("PLATFORM").toString(),
        MQLQueryFactory.col().column("PAYLOAD").toString(),
        MQLQueryFactory.col().column("EVENT_SUCCESS").toString(),
        MQLQueryFactory.col().column("DATE_TIME").toString()
    ).tcl();
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Value of query : {}", queryBuilder.toString());
    }
    List<MQLObjectV2> mqlObjectV2List = mqlDriver.execute(queryBuilder);
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Found {} mqlObject in DB for this query : ", mqlObjectV2List.size());
    }
    pcs.lap("Exec query");

    List<AuditEventDTO> auditEventDTOList = new ArrayList<>();
    if(needPagination) {
      auditEventDTOList = eventPagination(mqlObjectV2List,
          (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.LIMIT),
          (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.OFFSET));
    } else {
      auditEventDTOList = hydrate(serialize(mqlObjectV2List));
    }
    // Each DTO carries the platform total, not the number of rows returned in this page.
    auditEventDTOList.forEach(auditEventDTO -> auditEventDTO.setCount(totalCount));
    pcs.lap("done").log();
    return auditEventDTOList;
  }

  /**
   * Filters on PLATFORM_ID and, when present, the EVENT_TYPE list. Without a DATE filter the query
   * may be limited and counted; with a DATE filter every matching row is fetched, filtered by date
   * in memory, and the count is the filtered size. needCount false returns rows without count,
   * database limit or offset handling.
   */
  private List<AuditEventDTO> getEventsUsingAdvanceFilterStrategy(
      Map<AuditEventUtil.AuditEventFilter, Object> auditEventFilterObjectMap,
      boolean needCount
  ) throws MQLException, IOException, MatrixException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.getEventsUsingAdvanceFilterStrategy : {}",
          auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID));
    }
    PCS pcs = new PCS("AuditEventRepositoryImpl.getEventsUsingAdvanceFilterStrategy");
    pcs.comment("Perform search : " + !needCount);
    // Stays -1 only when no DATE filter is given and needCount is false, and in that case setCount
    // is skipped, so -1 is never stamped on a DTO.
    int totalCount = -1;
    AuditEventUtil.SortBy sortValue = AuditEventUtil.SortBy.valueOf(
        (String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.SORT_BY));
    boolean needPagination = false;
    if (sortValue.equals(AuditEventUtil.SortBy.DATE_TIME)) {
      needPagination = true;
    }
    String orderBySign = "-";
    // Only a DATE_TIME sort honours SORT_DIRECTION, and only "asc" gives ascending; every other
    // sort orders by DATE_TIME descending.
    if (needPagination && auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.SORT_DIRECTION).equals("asc")) {
      orderBySign = "+";
    }
    
    WhereBuilder whereBuilder = MQLQueryFactory.is(MQLQueryFactory.col().column("PLATFORM"))
        .eq((String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID));

    if (auditEventFilterObjectMap.containsKey(AuditEventUtil.AuditEventFilter.EVENT_TYPE)) {
      // The list must be non-empty: the trailing comma is removed with deleteCharAt(length - 1),
      // which throws on an empty builder. ["LOGIN","LOGOUT"] becomes "LOGIN,LOGOUT".
      List<String> eventTypes = (List<String>) auditEventFilterObjectMap.get(
          AuditEventUtil.AuditEventFilter.EVENT_TYPE);
      StringBuilder eventTypesWithComa = new StringBuilder();
      eventTypes.forEach(eventType -> eventTypesWithComa.append(eventType).append(","));
      eventTypesWithComa.deleteCharAt(eventTypesWithComa.length() - 1);
      whereBuilder
          .and(MQLQueryFactory.col().column("EVENT_TYPE").toString())
          .matchlist(eventTypesWithComa.toString(), ",");
      if (_LOG.isDebugEnabled()) {
        _LOG.debug("AuditEventRepositoryImpl.getEventsUsingAdvanceFilterStrategy filter by event type {} applied", eventTypes);
      }
    }

    QueryBuilder queryBuilder = MQLQueryFactory.mql().query()
        .flattablerow("AUDITEVENT")
        .where(whereBuilder);

    if (!auditEventFilterObjectMap.containsKey(AuditEventUtil.AuditEventFilter.DATE)) {
      /*
       * Without a date filter the total number of elements comes from a count request;
       * with a date filter it is computed after filtering by date
       */

      QueryBuilder queryCountBuilder = MQLQueryFactory.mql().query()
          .flattablerow("AUDITEVENT")
          .where(whereBuilder);

      // The count query is built on the same whereBuilder object as the main query, so it counts
      // the same platform and event type filter.
      if (needCount) {
        totalCount = queryCount(queryCountBuilder);
        // LIMIT+OFFSET rows are requested only for a counted DATE_TIME sort; eventPagination below
        // removes the first OFFSET of them.
        if (needPagination) {
          int limitNumber = (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.LIMIT)
              + (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.OFFSET);
          queryBuilder.limit(limitNumber);
          pcs.comment("With limit");
        }
      }
    }

    queryBuilder.orderby(orderBySign + MQLQueryFactory.col().column("DATE_TIME").toString()).select(
        "rowuuid",
        MQLQueryFactory.col().column("EVENT_ID").toString(),
        MQLQueryFactory.col().column("USER_ID").toString(),
        MQLQueryFactory.col().column("EVENT_TYPE").toString(),
        MQLQueryFactory.col().column("PLATFORM").toString(),
        MQLQueryFactory.col().column("PAYLOAD").toString(),
        MQLQueryFactory.col().column("EVENT_SUCCESS").toString(),
        MQLQueryFactory.col().column("DATE_TIME").toString()
    ).tcl();

    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Value of query : {}", queryBuilder.toString());
    }
    List<MQLObjectV2> mqlObjectV2List = mqlDriver.execute(queryBuilder);
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Found {} mqlObject in DB for this query : ", mqlObjectV2List.size());
    }
    pcs.lap("Exec query");

    List<AuditEventDTO> auditEventDTOList = new ArrayList<>();
    if (!auditEventFilterObjectMap.containsKey(AuditEventUtil.AuditEventFilter.DATE)) {
      // When count or pagination is not requested, every fetched row is returned with no offset
      // trimming.
      if (!needCount || !needPagination) {
        auditEventDTOList = hydrate(serialize(mqlObjectV2List));
      } else {
        // Need both pagination and count
        auditEventDTOList = eventPagination(mqlObjectV2List,
            (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.LIMIT),
            (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.OFFSET));
      }
    } else {
      // Date filtering happens in memory, which is why no database limit was applied on this
      // branch: a limit before filtering would drop matching rows.
      List<String> dateFilter = (List<String>) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.DATE);
      List<AuditEvent> filteredEvents =
          AuditEventUtil.filterByDate(serialize(mqlObjectV2List), dateFilter);
      totalCount = filteredEvents.size();
      if (_LOG.isDebugEnabled()) {
        _LOG.debug("AuditEventRepositoryImpl.getEventsUsingAdvanceFilterStrategy filter by Date {} applied found : {} object", dateFilter, totalCount);
      }
      if (needPagination && needCount) {
        // Paging here uses AuditEventUtil.pagination on the filtered DTOs, not eventPagination,
        // because the rows were not limited by the query.
        auditEventDTOList = AuditEventUtil.pagination(hydrate(filteredEvents),
            (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.LIMIT),
            (Integer) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.OFFSET));
      } else {
        auditEventDTOList = hydrate(filteredEvents);
      }
    }

    // Calls with needCount false, as from the custom query strategy, return DTOs with no count
    // set.
    if (needCount) {
      for (int i = 0; i < auditEventDTOList.size(); i++) {
        auditEventDTOList.get(i).setCount(totalCount);
      }
    }

    pcs.lap("done").log();
    return auditEventDTOList;
  }

  /**
   * When EVENT_TYPE or DATE is present, delegates to the advance filter strategy with needCount
   * false, so no count, database limit or offset is applied. Otherwise fetches every row of the
   * platform ordered by DATE_TIME; needPagination here only picks the sort sign and no rows are
   * trimmed.
   */
  private List<AuditEventDTO> getEventsUsingCustomQueryStrategy(Map<AuditEventUtil.AuditEventFilter, Object> auditEventFilterObjectMap)
      throws IOException, MatrixException, MQLException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("AuditEventRepositoryImpl.getEventsUsingCustomQueryStrategy : {}",
          auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID));
    }
    PCS pcs = new PCS("AuditEventRepositoryImpl.getEventsUsingCustomQueryStrategy");
    if (auditEventFilterObjectMap.containsKey(AuditEventUtil.AuditEventFilter.EVENT_TYPE) ||
        auditEventFilterObjectMap.containsKey(AuditEventUtil.AuditEventFilter.DATE)) {
      // DATE or EVENT_TYPE or both
      return getEventsUsingAdvanceFilterStrategy(auditEventFilterObjectMap, false);
    } else {
      // Neither DATE nor EVENT_TYPE: query based on platform only

      AuditEventUtil.SortBy sortValue = AuditEventUtil.SortBy.valueOf(
          (String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.SORT_BY));
      boolean needPagination = false;
      if (sortValue.equals(AuditEventUtil.SortBy.DATE_TIME)) {
        needPagination = true;
      }
      String orderBySign = "-";
      if (needPagination && auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.SORT_DIRECTION)
          .equals("asc")) {
        orderBySign = "+";
      }

      QueryBuilder queryBuilder = MQLQueryFactory.mql().query()
          .flattablerow("AUDITEVENT")
          .where(
              MQLQueryFactory.is(MQLQueryFactory.col().column("PLATFORM"))
                  .eq((String) auditEventFilterObjectMap.get(AuditEventUtil.AuditEventFilter.PLATFORM_ID)))
          .orderby(orderBySign + MQLQueryFactory.col().column("DATE_TIME").toString())
          .select(
              "rowuuid",
              MQLQueryFactory.col().column("EVENT_ID").toString(),
              MQLQueryFactory.col().column("USER_ID").toString(),
              MQLQueryFactory.col().column("EVENT_TYPE").toString(),
              MQLQueryFactory.col().column("PLATFORM").toString(),
              MQLQueryFactory.col().column("PAYLOAD").toString(),
              MQLQueryFactory.col().column("EVENT_SUCCESS").toString(),
              MQLQueryFactory.col().column("DATE_TIME").toString()
          ).tcl();
      if (_LOG.isDebugEnabled()) {
        _LOG.debug("Value of query : {}", queryBuilder.toString());
      }
      List<MQLObjectV2> mqlObjectV2List = mqlDriver.execute(queryBuilder);
      if (_LOG.isDebugEnabled()) {
        _LOG.debug("Found {} mqlObject in DB for this query : ", mqlObjectV2List.size());
      }
      pcs.lap("Exec query");

      List<AuditEvent> auditEventList = serialize(mqlObjectV2List);
      pcs.lap("done").log();
      return hydrate(auditEventList);
    }
  }

  /**
   * Returns a streamed result on the matrix field's context; the caller must close the Reader, as
   * exist and fetch do with try-with-resources.
   */
  @Override
  public Reader execute(MQLStatement stmt)
      throws MatrixException {
    return MQLCommand.executeStreamed(matrix.getContext(), stmt);
  }

  /**
   * Gives no result; a failed statement surfaces only as a MatrixException.
   */
  @Override
  public void executeBool(MQLStatement stmt)
      throws MatrixException {
    MQLCommand.executeBool(matrix.getContext(), stmt);
  }

  /**
   * Mutates the given builder by appending count() and tcl(), then reads the count as the name of
   * the first returned object. An empty result throws IndexOutOfBoundsException and a non-numeric
   * name throws NumberFormatException, both propagating to the caller.
   */
  private int queryCount(QueryBuilder queryCountbuilder)
      throws IOException, MatrixException {
    queryCountbuilder.count().tcl();
    List<MQLObjectV2> objectList = mqlDriver.execute(queryCountbuilder);
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Value of queryCount : {}", queryCountbuilder.toString());
      _LOG.debug("Found {} mqlObject in DB for this query : ", objectList.size());
      _LOG.debug("queryCountResult MQLObjectV2 : {}", objectList.get(0).toString());
    }
    int count = Integer.valueOf(objectList.get(0).name());
    if (_LOG.isDebugEnabled()) {
      _LOG.debug("Count : {}", count);
    }
    return count;
  }

  /**
   * Builds a new list of DTOs in the same order, taking the event id from the event's getId.
   */
  private List<AuditEventDTO> hydrate(List<AuditEvent> events) {
    List<AuditEventDTO> auditEventDTOList = new ArrayList<>();
    events.forEach(event -> auditEventDTOList.add(new AuditEventDTO(event.getId(), event.getUserId(), event.getEventType(),
        event.getPlatform(), event.getPayload(), event.getEventSuccessAsString(), event.getDateTimeAsString())));
    return auditEventDTOList;
  }

  /**
   * Only trims the start of the list; the query's LIMIT+OFFSET bound gives the page end. An offset
   * past the last block is clamped to that block's start: 45 rows, limit 20, offset 60 gives
   * (44/20)*20 = 40, so rows 40 to 44 are returned. An empty list gives (-1/20)*20 = 0 and an
   * empty page. With a positive offset, limit 0 throws ArithmeticException.
   */
  private List<AuditEventDTO> eventPagination(List<MQLObjectV2> mqlObjectV2List, Integer limit, Integer offset) {
    if (offset > 0) {
      // check if offset is not too big
      int lastCompleteBlockMaxValue = (mqlObjectV2List.size()-1)/limit;
      lastCompleteBlockMaxValue = lastCompleteBlockMaxValue * limit;
      if (offset > lastCompleteBlockMaxValue) {
        // Auto correct offset to last complete block
        offset = lastCompleteBlockMaxValue;
      }
      if (_LOG.isDebugEnabled()) {
        _LOG.debug(
            "Adapting list mqlObject found for pagination : get from {}th MQLObject(include) to {}th MQLObject(exclude), maxOffset is {}",
            offset, mqlObjectV2List.size(), lastCompleteBlockMaxValue);
      }
      // subList returns a view, but serialize copies each element into a new list, so the original
      // list is not exposed beyond this call.
      mqlObjectV2List = mqlObjectV2List.subList(offset, mqlObjectV2List.size());
    }
    return hydrate(serialize(mqlObjectV2List));
  }

  /**
   * Wraps each driver result in an AuditEvent through its MQLObjectV2 constructor, keeping query
   * order so the DATE_TIME sort survives into the DTOs.
   */
  private List<AuditEvent> serialize(List<MQLObjectV2> queryResults) {
    List<AuditEvent> auditEventList = new ArrayList<>();
    queryResults.forEach(mqlObjectV2 -> {
      AuditEvent auditEvent = new AuditEvent(mqlObjectV2);
      auditEventList.add(auditEvent);
      if (_LOG.isTraceEnabled()) {
        _LOG.trace(mqlObjectV2.toString());
        _LOG.trace("Corresponding AuditEvent after mapping : ");
        auditEvent.getAttributes().getAttributes().forEach((s, attribute) -> _LOG.trace("{} : {}", s, attribute));
      }
    });
    return auditEventList;
  }
}
